/*
 * Typed answer to a server call; HttpClient's asynchronous calls invoke exactly one of these
 * methods, on the main thread.
 */
package cn.org.bjca.signet.component.core.callback;

public interface ResponseCallback<T> {
    void onSuccess(T response);

    void onError(String errCode, String errMsg);
}
