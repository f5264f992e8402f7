/*
 * Sends a precheck request built from the app id, the device info, and either activation-code
 * fields or identity fields, then branches on the server's result. AUTHCODE_RIGHT starts
 * RegisterWithAuthCodeTask on a new thread, NO_USER sends 2025, and any other result starts
 * SelfRegTask on a new thread; both tasks receive the same context, handler and bundle. On error
 * codes the task either throws a SignetException or stores ERR_CODE/ERR_MSG and sends 2111.
 * REQ_CODE in the session decides which bundle keys are read.
 */
package cn.org.bjca.amiibo.g;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.amiibo.bean.ActiveCodeBean;
import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.amiibo.f.b.ActivityListener;
import cn.org.bjca.amiibo.f.b.AuthCodeListener;
import cn.org.bjca.amiibo.f.b.BundleListener;
import cn.org.bjca.amiibo.f.b.CertListener;
import cn.org.bjca.amiibo.f.b.CompleteListener;
import cn.org.bjca.amiibo.f.b.PrecheckListener;
import cn.org.bjca.amiibo.f.b.RegisterListener;
import cn.org.bjca.amiibo.f.b.TaskListener;
import cn.org.bjca.signet.component.core.crypto.Base64Util;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.amiibo.h.ResultDispatcher;
import cn.org.bjca.amiibo.h.SdkInitializer;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.signet.component.core.bean.params.UserInfoBean;
import cn.org.bjca.signet.component.core.bean.protocols.PrecheckRequest;
import cn.org.bjca.signet.component.core.bean.protocols.PrecheckResponse;
import cn.org.bjca.signet.component.core.crypto.DeviceInfoUtil;

public class PrecheckTask implements TaskListener, ActivityListener, PrecheckListener, RegisterListener, AuthCodeListener, BundleListener,
        CertListener, CompleteListener, Runnable {

    private Context context;
    private Handler handler;
    private Bundle bundle;

    public PrecheckTask(Context context, Handler handler, Bundle bundle) {
        this.context = context;
        this.handler = handler;
        this.bundle = bundle;
        SdkInitializer.init(context);
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            PrecheckRequest request = new PrecheckRequest();
            request.setAppId(ConfigUtil.getValue(context, "APP_ID"));
            request.setDeviceInfo(DeviceInfoUtil.getDeviceInfo(context));
            int reqCode =Integer.parseInt(String.valueOf(AppStateCache.sessionData.get("REQ_CODE")));
            // Codes 1003, 1005, 1081 and 2201 take the activation-code path, and 1012 takes the
            // identity path. Any other code sends the request with no user type, auth code or user
            // info set.
            switch (reqCode) {
                case 1003:
                case 1005:
                case 1081:
                case 2201: {
                    ActiveCodeBean activeCodeBean = JsonUtil.fromJson(bundle.getString("BUNDLE_KEY_ACTIVE_CODE"), ActiveCodeBean.class);
                    // The operType check ignores case, so "activeenterprise" also selects
                    // ENTERPRISE. A null bean falls through to PERSONAL.
                    if (activeCodeBean != null && (activeCodeBean.getOperType().equalsIgnoreCase("ActiveEnterprise") || activeCodeBean.getOperType().equalsIgnoreCase("ActiveEnterpriseOperator"))) {
                        request.setUserType("ENTERPRISE");
                    } else {
                        request.setUserType("PERSONAL");
                    }
                    // The auth code sent is the bean re-serialized to JSON, encoded as UTF-8 bytes
                    // and then Base64, not the raw bundle string. A null bean sends the empty
                    // string. getBytes("utf-8") declares UnsupportedEncodingException, which the
                    // Exception clause handles.
                    request.setAuthCode(activeCodeBean == null ? "" : Base64Util.encode(JsonUtil.toJson(activeCodeBean).getBytes("utf-8")));
                    break;
                }
                case 1012: {
                    UserInfoBean userInfo = new UserInfoBean();
                    userInfo.setName(bundle.getString("BUNDLE_KEY_USER_NAME"));
                    userInfo.setIdCard(bundle.getString("BUNDLE_KEY_USER_CARDNUMBER"));
                    userInfo.setIdCardType(bundle.getString("BUNDLE_KEY_CARD_TYPE"));
                    userInfo.setIdCardPositivePicture(bundle.getString("BUNDLE_KEY_IDCARD_POSPIC_FIELD"));
                    userInfo.setIdCardNegtivePicture(bundle.getString("BUNDLE_KEY_IDCARD_NEGPIC_FIELD"));
                    request.setUserInfo(userInfo);
                    // The identity path always uses PERSONAL, whatever the bundle contains.
                    request.setUserType("PERSONAL");
                    break;
                }
            }

            PrecheckResponse response = HttpClient.post(context, "m2/precheck", JsonUtil.toJson(request),  PrecheckResponse.class);
            // errCode "0" is success, compared without regard to case.
            if (response.getErrCode().equalsIgnoreCase("0")) {
                if (response.getResult().equalsIgnoreCase("AUTHCODE_RIGHT")) {

                    // The follow-up task runs on its own thread with its own Looper. This thread
                    // does not wait for it and goes straight on to quit its own looper.
                    Thread thread = new Thread(new RegisterWithAuthCodeTask(context, handler, bundle));
                    thread.start();
                } else if (response.getResult().equalsIgnoreCase("NO_USER")) {
                    ResultDispatcher.sendMessage(2025, null, handler);
                } else {
                    Thread thread = new Thread(new SelfRegTask(context, handler, bundle));
                    thread.start();
                }
            } else {
                // 0x80001009 passes the server's code and message through. 0x80000000 is replaced
                // by the fixed code 0x12200000 and a fixed message. Every other code is stored as
                // 0x81100002 with the server's message and reported as message 2111 rather than as
                // an error.
                if (response.getErrCode().equalsIgnoreCase("0x80001009")) {
                    throw new SignetException(response.getErrCode(), response.getErrMsg());
                } else if (response.getErrCode().equalsIgnoreCase("0x80000000")) {
                    throw new SignetException("0x12200000","异常:服务异常,请检查激活码或用户信息等参数是否正确");
                } else {
                    AppStateCache.sessionData.put("ERR_CODE", "0x81100002");
                    AppStateCache.sessionData.put("ERR_MSG", response.getErrMsg());
                    ResultDispatcher.sendMessage(2111, null, handler);
                }

            }
        } catch (SignetException e) {
            // A SignetException keeps its code; other exceptions below are wrapped with only
            // their message.
            ResultDispatcher.sendError(e, handler);
        } catch (Exception e) {
            // Any other Exception is wrapped using only its message.
            ResultDispatcher.sendError(new SignetException(e.getMessage()), handler);
        } catch (Throwable e) {
            throw e;
        }
        // quitSafely before loop lets loop handle the messages already due and return, so the
        // thread ends.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
