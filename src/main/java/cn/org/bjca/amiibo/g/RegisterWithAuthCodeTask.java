package cn.org.bjca.amiibo.g;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.amiibo.b.AppConstants;
import cn.org.bjca.amiibo.bean.ActiveCodeBean;
import cn.org.bjca.amiibo.d.CertStore;
import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.amiibo.f.b.ActivityListener;
import cn.org.bjca.amiibo.f.b.AuthCodeListener;
import cn.org.bjca.amiibo.f.b.BundleListener;
import cn.org.bjca.amiibo.f.b.CompleteListener;
import cn.org.bjca.amiibo.f.b.RegisterListener;
import cn.org.bjca.amiibo.f.b.TaskListener;
import cn.org.bjca.amiibo.h.Base64Encoder;
import cn.org.bjca.amiibo.h.HttpClient;
import cn.org.bjca.amiibo.h.JsonUtil;
import cn.org.bjca.amiibo.h.PreferenceUtil;
import cn.org.bjca.amiibo.h.ResultDispatcher;
import cn.org.bjca.amiibo.h.SdkInitializer;
import cn.org.bjca.amiibo.h.ServiceException;
import cn.org.bjca.amiibo.protocols.RegWithAuthCodeResponse;
import cn.org.bjca.amiibo.protocols.RegwithAuthCodeRequest;

/**
 * Registers with an auth code and stores the returned user only the first time that msspId is
 * seen.
 */
public class RegisterWithAuthCodeTask implements TaskListener, ActivityListener, RegisterListener, AuthCodeListener, BundleListener,
        CompleteListener, Runnable {

    private Context context;
    private Handler handler;
    private Bundle bundle;
    /**
     * The request and response are fields, so one instance serves a single run.
     */
    private RegwithAuthCodeRequest request = new RegwithAuthCodeRequest();
    private RegWithAuthCodeResponse response;


    private RegisterWithAuthCodeTask() {
    }

    public RegisterWithAuthCodeTask(Context context, Handler handler, Bundle bundle) {
        this.context = context;
        this.handler = handler;
        this.bundle = bundle;
        SdkInitializer.init(context);
    }

    @Override
    public void run() {
        Looper.prepare();

        // This reading and parsing run before the try, so an exception here propagates out of run
        // instead of reaching sendError.
        String activeCode = bundle.getString("BUNDLE_KEY_ACTIVE_CODE");
        ActiveCodeBean activeCodeBean = JsonUtil.fromJson(activeCode, ActiveCodeBean.class);

        request.setUserType(activeCodeBean != null && (activeCodeBean.getOperType().equalsIgnoreCase("ActiveEnterprise") || activeCodeBean.getOperType().equalsIgnoreCase("ActiveEnterpriseOperator")) ? "ENTERPRISE" : "PERSONAL");

        request.setAppId(PreferenceUtil.getString(context, "APP_ID"));
        try {
            // A code that parses as JSON is re-encoded as Base64 of its UTF-8 JSON. A code that
            // does not parse is sent as the raw string.
            request.setAuthCode(activeCodeBean != null ? Base64Encoder.encode(JsonUtil.toJson(activeCodeBean).getBytes("utf-8")) : activeCode);
            request.setDeviceInfo(ResultDispatcher.getDeviceInfo(context));

            response = HttpClient.post(context, "m2/regwithauthcode",  JsonUtil.toJson(request), RegWithAuthCodeResponse.class);
            if (response.getErrCode().equalsIgnoreCase("0")) {
                // The raw bundle value is kept here, not the re-encoded one.
                AppStateCache.sessionData.put("QR_GENERAL_REGISTERCODE", activeCode);
                // An msspId that is already known skips all storing. It gets 21140 with the
                // response object instead of 2114.
                if(!CertStore.getInstance(context).containsUser(response.getMsspID())) {
                    CertStore.getInstance(context).addUser(response.getMsspID());
                    CertStore.getInstance(context).putUserValue(response.getMsspID(), "_USER_PHONE", response.getMobile());
                    CertStore.getInstance(context).putUserValue(response.getMsspID(), "_USER_NAME", response.getName());
                    CertStore.getInstance(context).putUserValue(response.getMsspID(), "_TOKEN", response.getAccessToken());
                    // The policy key includes the app id, so each app id keeps its own policy.
                    PreferenceUtil.putString(context, "APP_POLICY" + PreferenceUtil.getString(context, "APP_ID"), response.getAppPolicy());
                    PreferenceUtil.putString(context, "CURRENT_MSSP_ID", response.getMsspID());

                    AppStateCache.sessionData.put("USER_MSSPID", response.getMsspID());
                    AppStateCache.sessionData.put("USER_MOBILE", response.getMobile());
                    AppStateCache.sessionData.put("USER_NAME",  response.getName());

                    ResultDispatcher.sendMessage(2114, null, handler);
                } else {
                    ResultDispatcher.sendMessage(21140, response, handler);
                }
            } else {
                // Server codes found in ERR_CODE_MAP are translated; any other code becomes
                // 0x81200001.
                AppStateCache.sessionData.put("ERR_CODE", AppConstants.ERR_CODE_MAP.containsKey(response.getErrCode())? AppConstants.ERR_CODE_MAP.get(response.getErrCode()) : "0x81200001");
                AppStateCache.sessionData.put("ERR_MSG", response.getErrMsg());
                ResultDispatcher.sendMessage(2111, null, handler);
            }
        } catch (Exception e) {
            ResultDispatcher.sendError(new ServiceException(e.getMessage()), handler);
        } catch (Throwable e) {
            throw e;
        }
        Looper.loop();
    }
}
