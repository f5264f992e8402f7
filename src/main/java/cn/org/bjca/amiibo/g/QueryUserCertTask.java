/*
 * Fetches the certificate list for one mssp id. On status "200" it resets AppStateCache, stores
 * the list as "USERCERT_LIST" and sends 2110. The request carries the verify id that
 * GetVerifyStatusTask stores in ConfigUtil under CLIENT_VERSION + "_" + msspId, together with the
 * app id. Four specific statuses send 2036 instead of an error, and any other status is reported
 * through sendError.
 */
package cn.org.bjca.amiibo.g;

import android.content.Context;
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
import cn.org.bjca.amiibo.protocols.QueryUserCertRequest;
import cn.org.bjca.amiibo.protocols.QueryUserCertResponse;

public class QueryUserCertTask implements Runnable {

    private Context context;
    private Handler handler;
    private String msspId;

    public QueryUserCertTask(Context context, Handler handler, String msspId) {
        this.context = context;
        this.handler = handler;
        this.msspId = msspId;
        SdkInitializer.init(context);
    }

    @Override
    public void run() {
        Looper.prepare();
        try {

            QueryUserCertRequest request = new QueryUserCertRequest();
            request.setMsspId(msspId);
            // The key is built the same way GetVerifyStatusTask built it. For example,
            // CLIENT_VERSION "V" with msspId "42" gives "V_42".
            request.setVerifyId(ConfigUtil.getValue(context, AppConstants.CLIENT_VERSION + "_" + msspId));
            request.setAppId(ConfigUtil.getValue(context, "APP_ID"));
            QueryUserCertResponse response = HttpClient.post(context, "/AuthSignService/clientsign/v2/cert/queryUserCert", JsonUtil.toJson(request), QueryUserCertResponse.class);
            if(response.getStatus().equals("200")) {
                // reset runs before the put, so clearing the cache cannot remove the list that was
                // just fetched.
                AppStateCache.reset();
                AppStateCache.sessionData.put("USERCERT_LIST", response.getData().getCertList());
                ResultDispatcher.sendMessage(2110, null, handler);
            } else if (response.getStatus().equals("87907002") || response.getStatus().equals("87908045") || response.getStatus().equals("88500001") || response.getStatus().equals("87904001")) {
                ResultDispatcher.sendMessage(2036, null, handler);
            } else {
                throw new SignetException(response.getStatus(), response.getMessage());
            }
        } catch (SignetException e) {
            // Only the message is carried over, so the status passed to the thrown exception is
            // not kept as a separate code.
            ResultDispatcher.sendError(new SignetException(e.getMessage()), handler);
        } catch (Throwable e) {
            throw  e;
        }
        // quitSafely then loop lets loop finish the messages already due and return, so the thread
        // can end.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

}
