package cn.org.bjca.amiibo.h;

import android.os.Handler;

import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.signet.component.core.exception.SignetException;

/**
 * Posts task outcomes to the caller's Handler. An error goes the same way as a server error:
 * its code and message in sessionData, then message 2111.
 */
public class ResultDispatcher {

    public static void sendMessage(int what, Object obj, Handler handler) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    public static void sendError(SignetException e, Handler handler) {
        AppStateCache.sessionData.put("ERR_CODE", e.getErrorCode());
        AppStateCache.sessionData.put("ERR_MSG", e.getMessage());
        sendMessage(2111, null, handler);
    }
}
