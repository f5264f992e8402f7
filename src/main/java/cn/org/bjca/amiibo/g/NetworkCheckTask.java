/*
 * Checks whether the configured server is reachable. It sends 2112 on success, or stores ERR_CODE
 * and ERR_MSG in the session and sends 2111 on failure. The URL depends on REQ_CODE: codes in
 * AppConstants.SOFT_CERT_REQ_CODES use "SERV_URL_SOFT_CERT", and every other code uses "SERV_URL"
 * with "/MSSPServer/" removed. Unlike most of the other tasks, run prepares no Looper.
 */
package cn.org.bjca.amiibo.g;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.amiibo.b.AppConstants;
import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.amiibo.f.b.ActivityListener;
import cn.org.bjca.amiibo.f.b.ErrorListener;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.amiibo.h.ResultDispatcher;
import cn.org.bjca.amiibo.h.SdkInitializer;
import cn.org.bjca.signet.component.core.exception.SignetException;

public class NetworkCheckTask implements ActivityListener, ErrorListener, Runnable {

    private Context context;
    private Handler handler;

    private NetworkCheckTask() {
    }
    public NetworkCheckTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        SdkInitializer.init(context);

    }

    @Override
    public void run() {

        try {
            // A missing or non-numeric REQ_CODE throws NumberFormatException, which lands in the
            // Exception clause below and is reported as a network failure.
            int reqCode = Integer.parseInt(String.valueOf(AppStateCache.sessionData.get("REQ_CODE")));
            String url;
            if (AppConstants.SOFT_CERT_REQ_CODES.contains(reqCode)) {
                url = ConfigUtil.getValue(context, "SERV_URL_SOFT_CERT");
            } else {
                // replace removes every occurrence of the substring, so a URL ending in
                // "/MSSPServer/" loses that suffix, including both slashes.
                url = ConfigUtil.getValue(context, "SERV_URL").replace("/MSSPServer/", "");
            }
            if(!HttpClient.isReachable(context, url)) {
                // On this path no exception is sent. The error code and message travel in the
                // session, and the receiver of 2111 is expected to read them.
                AppStateCache.sessionData.put("ERR_CODE", "0x18000002");
                AppStateCache.sessionData.put("ERR_MSG", "网络不可用，请检查网络设置");
                ResultDispatcher.sendMessage(2111, null, handler);
            } else {
                ResultDispatcher.sendMessage(2112, null, handler);
            }
        } catch (Exception e) {
            // Any Exception raised above, including a failed parse or a failed lookup, is reported
            // with the same code and message as an unreachable server.
            ResultDispatcher.sendError(new SignetException("0x18000002", "网络不可用，请检查网络设置"), handler);
        } catch (Throwable e) {
            throw e;
        }
    }
}
