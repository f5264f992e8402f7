/*
 * Registers with an activation code taken from the bundle. For an mssp id not yet in
 * UserInfoStore, it saves phone, name and token there, saves APP_POLICY and CURRENT_MSSP_ID
 * through ConfigUtil, copies the user fields into the session and sends 2114. For an mssp id
 * already stored it sends 21140 with the response object as payload and writes no user data.
 * Server errors are translated through AppConstants.ERR_CODE_MAP into ERR_CODE/ERR_MSG and sent as
 * 2111. PrecheckTask and SelfRegTask both start this task on a new thread.
 */
package cn.org.bjca.amiibo.g;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.amiibo.b.AppConstants;
import cn.org.bjca.amiibo.bean.ActiveCodeBean;
import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.amiibo.f.b.ActivityListener;
import cn.org.bjca.amiibo.f.b.AuthCodeListener;
import cn.org.bjca.amiibo.f.b.BundleListener;
import cn.org.bjca.amiibo.f.b.CompleteListener;
import cn.org.bjca.amiibo.f.b.RegisterListener;
import cn.org.bjca.amiibo.f.b.TaskListener;
import cn.org.bjca.signet.component.core.crypto.Base64Util;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.amiibo.h.ResultDispatcher;
import cn.org.bjca.amiibo.h.SdkInitializer;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.amiibo.protocols.RegWithAuthCodeResponse;
import cn.org.bjca.amiibo.protocols.RegwithAuthCodeRequest;
import cn.org.bjca.signet.component.core.crypto.DeviceInfoUtil;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

public class RegisterWithAuthCodeTask implements TaskListener, ActivityListener, RegisterListener, AuthCodeListener, BundleListener,
        CompleteListener, Runnable {

    private Context context;
    private Handler handler;
    private Bundle bundle;
    /**
     * The request object is created with the instance and filled in by run, and the response is
     * kept in a field after the call.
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

        // These steps run before the try, so an exception thrown by fromJson or getOperType here
        // leaves run without an error being sent to the handler.
        String activeCode = bundle.getString("BUNDLE_KEY_ACTIVE_CODE");
        ActiveCodeBean activeCodeBean = JsonUtil.fromJson(activeCode, ActiveCodeBean.class);

        // The user-type rule matches PrecheckTask: either enterprise operType, compared without
        // regard to case, gives ENTERPRISE, and anything else, including a null bean, gives
        // PERSONAL.
        request.setUserType(activeCodeBean != null && (activeCodeBean.getOperType().equalsIgnoreCase("ActiveEnterprise") || activeCodeBean.getOperType().equalsIgnoreCase("ActiveEnterpriseOperator")) ? "ENTERPRISE" : "PERSONAL");

        request.setAppId(ConfigUtil.getValue(context, "APP_ID"));
        try {
            // A bean that parses is sent as Base64 of its re-serialized UTF-8 JSON. When parsing
            // yields null, the raw bundle string is sent unchanged, which differs from
            // PrecheckTask sending "".
            request.setAuthCode(activeCodeBean != null ? Base64Util.encode(JsonUtil.toJson(activeCodeBean).getBytes("utf-8")) : activeCode);
            request.setDeviceInfo(DeviceInfoUtil.getDeviceInfo(context));

            response = HttpClient.post(context, "m2/regwithauthcode",  JsonUtil.toJson(request), RegWithAuthCodeResponse.class);
            if (response.getErrCode().equalsIgnoreCase("0")) {
                // The session keeps the original bundle string, not the encoded form that was
                // sent.
                AppStateCache.sessionData.put("QR_GENERAL_REGISTERCODE", activeCode);
                // containsUser decides which branch runs, so a repeated registration for the same
                // mssp id never overwrites stored phone, name, token, policy or current id.
                if(!UserInfoStore.getInstance(context).containsUser(response.getMsspID())) {
                    UserInfoStore.getInstance(context).addUser(response.getMsspID());
                    UserInfoStore.getInstance(context).updateUserInfo(response.getMsspID(), "_USER_PHONE", response.getMobile());
                    UserInfoStore.getInstance(context).updateUserInfo(response.getMsspID(), "_USER_NAME", response.getName());
                    UserInfoStore.getInstance(context).updateUserInfo(response.getMsspID(), "_TOKEN", response.getAccessToken());
                    ConfigUtil.setValue(context, "APP_POLICY", response.getAppPolicy());
                    ConfigUtil.setValue(context, "CURRENT_MSSP_ID", response.getMsspID());

                    AppStateCache.sessionData.put("USER_MSSPID", response.getMsspID());
                    AppStateCache.sessionData.put("USER_MOBILE", response.getMobile());
                    AppStateCache.sessionData.put("USER_NAME",  response.getName());

                    ResultDispatcher.sendMessage(2114, null, handler);
                } else {
                    // The whole response goes along as the message payload so the receiver can
                    // read its fields.
                    ResultDispatcher.sendMessage(21140, response, handler);
                }
            } else {
                // A server errCode present in ERR_CODE_MAP is replaced by its mapped code; any
                // other errCode becomes "0x81200001".
                AppStateCache.sessionData.put("ERR_CODE", AppConstants.ERR_CODE_MAP.containsKey(response.getErrCode())? AppConstants.ERR_CODE_MAP.get(response.getErrCode()) : "0x81200001");
                AppStateCache.sessionData.put("ERR_MSG", response.getErrMsg());
                ResultDispatcher.sendMessage(2111, null, handler);
            }
        } catch (Exception e) {
            // Exceptions raised inside the try are wrapped using only their message.
            ResultDispatcher.sendError(new SignetException(e.getMessage()), handler);
        } catch (Throwable e) {
            throw e;
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
