/*
 * Receives an access token on success, or an error code and message on failure.
 */
package cn.org.bjca.signet.component.core.callback;

public interface AccessTokenCallback {
    void onSuccess(String token);

    void onError(String errCode, String errMsg);
}
