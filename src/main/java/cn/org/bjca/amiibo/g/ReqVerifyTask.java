/*
 * Starts a verification on the server using the algorithm from the bundle plus the device id,
 * device name, client version and app id. On status "200" it stores the returned verify id in
 * AppStateCache.tempData as "TEMP_REQ_VERIFYID" and sends 2033. GetVerifyStatusTask reads that
 * entry in its constructor, so it has to be created after this task reports 2033. A non-200 status
 * is thrown and reported through sendError.
 */
package cn.org.bjca.amiibo.g;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.amiibo.b.AppConstants;
import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.amiibo.h.ResultDispatcher;
import cn.org.bjca.amiibo.h.SdkInitializer;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.amiibo.protocols.ReqVerifyRequest;
import cn.org.bjca.amiibo.protocols.ReqVerifyResponse;
import cn.org.bjca.signet.component.core.crypto.DeviceInfoUtil;

public class ReqVerifyTask implements Runnable {

    private Context context;
    private Handler handler;
    private Bundle bundle;

    public ReqVerifyTask(Context context, Handler handler, Bundle bundle) {
        this.context = context;
        this.handler = handler;
        this.bundle = bundle;
        SdkInitializer.init(context);
    }

    @Override
    public void run() {
        Looper.prepare();
        try {

            ReqVerifyRequest request = new ReqVerifyRequest();
            // Bundle.getString returns null for an absent key, so a bundle without this key sends
            // a null algorithm.
            request.setAlgo(bundle.getString("BUNDLE_KEY_REQ_VERIFY_ALGO"));
            request.setDeviceId(DeviceInfoUtil.getDeviceId(context));
            request.setDeviceName(DeviceInfoUtil.getDeviceName());
            request.setClientVersion(AppConstants.CLIENT_VERSION);
            request.setAppId(ConfigUtil.getValue(context, "APP_ID"));
            ReqVerifyResponse response = HttpClient.post(context, "/AuthSignService/clientsign/v2/sign/reqVerify", JsonUtil.toJson(request), ReqVerifyResponse.class);
            if(response.getStatus().equals("200")) {
                // The id goes into tempData rather than sessionData. This is the entry
                // GetVerifyStatusTask's constructor reads.
                AppStateCache.tempData.put("TEMP_REQ_VERIFYID", response.getData().getVerifyId());
                ResultDispatcher.sendMessage(2033, null, handler);
            } else {
                throw new SignetException(response.getStatus(), response.getMessage());
            }
        } catch (SignetException e) {
            // Only the message is kept, so the status passed as a separate argument when the
            // exception was thrown is not carried over.
            ResultDispatcher.sendError(new SignetException(e.getMessage()), handler);
        } catch (Throwable e) {
            throw  e;
        }
        // quitSafely before loop makes loop deliver the messages already due and return, so the
        // thread ends.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

}
