/*
 * Self-registers a user from identity data already cached in AppStateCache. On success it starts
 * RegisterWithAuthCodeTask on a new thread with a fresh bundle holding the returned auth code.
 * Name and ID number come from userData, mobile from sessionData, and the two ID pictures from
 * tempData, so earlier steps have to fill those entries first. run prepares no Looper and reports
 * only SignetException through the handler.
 */
package cn.org.bjca.amiibo.g;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.amiibo.f.b.BundleListener;
import cn.org.bjca.amiibo.f.b.SelfRegListener;
import cn.org.bjca.amiibo.f.b.TaskListener;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.amiibo.h.ResultDispatcher;
import cn.org.bjca.amiibo.h.SdkInitializer;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.signet.component.core.bean.params.SelfRegUserInfo;
import cn.org.bjca.signet.component.core.bean.protocols.SelfRegRequest;
import cn.org.bjca.signet.component.core.bean.protocols.SelfRegResponse;

public class SelfRegTask implements TaskListener, SelfRegListener, BundleListener, Runnable {

    private Context context;
    private Handler handler;
    private Bundle bundle;

    private SelfRegTask() {}

    public SelfRegTask(Context context, Handler handler, Bundle bundle) {
        this.context = context;
        this.handler = handler;
        this.bundle = bundle;
        SdkInitializer.init(context);
    }

    @Override
    public void run() {
        try {
            SelfRegRequest request = new SelfRegRequest();
            request.setAppId(ConfigUtil.getValue(context, "APP_ID"));

            SelfRegUserInfo userInfo = new SelfRegUserInfo();

            userInfo.setName(AppStateCache.userData.get("USER_NAME"));
            // sessionData holds Objects, so the mobile number needs a cast. A non-String value
            // throws ClassCastException, which propagates out of run.
            userInfo.setMobile((String) AppStateCache.sessionData.get("USER_MOBILE"));
            // The ID card type is always "SF" on this path, whatever the cached data holds.
            userInfo.setIdCardType("SF");
            userInfo.setIdCard(AppStateCache.userData.get("USER_ID_CARD_NUMBER"));

            userInfo.setIdCardPositivePicture(AppStateCache.tempData.get("TEMP_ID_POSPIC_FIELD"));
            userInfo.setIdCardNegtivePicture(AppStateCache.tempData.get("TEMP_ID_NEGPIC_FIELD"));
            request.setUserInfo(userInfo);
            SelfRegResponse response = HttpClient.post(context, "m2/selfreg",  JsonUtil.toJson(request), SelfRegResponse.class);
            if(response.getErrCode().equalsIgnoreCase("0")) {
                // The new bundle carries only the auth code. RegisterWithAuthCodeTask parses it as
                // an ActiveCodeBean and, if that yields null, sends the string as it is.
                Bundle b = new Bundle();
                b.putString("BUNDLE_KEY_ACTIVE_CODE",  response.getAuthCode());
                Thread thread = new Thread(new RegisterWithAuthCodeTask(context, handler, b));
                thread.start();
            } else {

                // Only the server's message is given here; errCode is not attached to the
                // exception.
                throw new SignetException(response.getErrMsg());
            }
        } catch (SignetException e) {
            // The exception is sent unchanged, whereas several other tasks rebuild it from its
            // message.
            ResultDispatcher.sendError(e, handler);
        } catch (Throwable e) {
            throw e;
        }
    }
}
