/*
 * Reports a fingerprint check: the PIN on success, a cancel, an error message, or that fingerprint
 * is unavailable.
 */
package cn.org.bjca.signet.component.core.callback;

public interface FingerprintCallback {
    void onSuccess(String pin);

    void onCancel();

    void onError(String errMsg);

    void onUnavailable();
}
