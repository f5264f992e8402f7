/*
 * Polls the server for the status of a pending verification and, when the status is "200", stores
 * the returned verify id under a key built from the client version and the returned mssp id. It
 * then sends the handler a message code chosen by the session's REQ_CODE. The verify id it sends
 * comes from AppStateCache.tempData entry "TEMP_REQ_VERIFYID", which ReqVerifyTask writes on
 * success, so this task has to be constructed after that write. run prepares a Looper for the
 * worker thread and quits it once the result is dispatched.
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
import cn.org.bjca.amiibo.protocols.GetVerifyStatusRequest;
import cn.org.bjca.amiibo.protocols.GetVerifyStatusResponse;

public class GetVerifyStatusTask implements Runnable{

    private Context context;
    private Handler handler;
    private String verifyId;

    public GetVerifyStatusTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // verifyId is read once, at construction, so an entry written to tempData after the
        // constructor returns is not seen by run.
        verifyId = AppStateCache.tempData.get("TEMP_REQ_VERIFYID");
        SdkInitializer.init(context);
    }

    @Override
    public void run() {
        Looper.prepare();
        try {

            // REQ_CODE is held as an Object; String.valueOf followed by parseInt accepts either an
            // Integer or a numeric String. A missing entry becomes "null" and throws
            // NumberFormatException, which only the Throwable clause catches and rethrows.
            int reqCode = Integer.parseInt(String.valueOf(AppStateCache.sessionData.get("REQ_CODE")));
            GetVerifyStatusRequest request = new GetVerifyStatusRequest();
            request.setVerifyId(verifyId);
            String reqBody = JsonUtil.toJson(request);
            GetVerifyStatusResponse response = HttpClient.post(context, "/AuthSignService/clientsign/v2/sign/getVerifyStatus", reqBody, GetVerifyStatusResponse.class);
            if(response.getStatus().equals("200")) {
                // The key has the form CLIENT_VERSION + "_" + msspId, which is the same key
                // QueryUserCertTask reads to fill in its verify id.
                ConfigUtil.setValue(context, AppConstants.CLIENT_VERSION + "_" + response.getData().getMsspId(), response.getData().getVerifyId());
                if (reqCode == 1083) {
                    ResultDispatcher.sendMessage(2037, null, handler);
                } else if (reqCode == 1084) {
                    ResultDispatcher.sendMessage(2038, null, handler);

                } else if (reqCode == 1085) {
                    ResultDispatcher.sendMessage(2039, null, handler);
                } else {
                    // Only this fallback branch clears AppStateCache before sending 2110. Codes
                    // 1083, 1084 and 1085 leave the cached state in place.
                    AppStateCache.reset();
                    ResultDispatcher.sendMessage(2110, null, handler);
                }
            } else {
                throw new SignetException(response.getStatus(), response.getMessage());
            }
        } catch (SignetException e) {
            // Only e.getMessage() is carried into the new exception, so the status passed as a
            // separate argument when it was thrown above is not passed on here.
            ResultDispatcher.sendError(new SignetException(e.getMessage()), handler);
        } catch (Throwable e) {
            throw  e;
        }
        // quitSafely runs before loop, so loop delivers only the messages already due and then
        // returns, and the thread ends instead of blocking.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

}
