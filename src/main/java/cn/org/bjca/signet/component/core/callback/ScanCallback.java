/*
 * Reports a scanned QR result as a QrGeneralType with its data, or an error code and message.
 */
package cn.org.bjca.signet.component.core.callback;

import cn.org.bjca.signet.component.core.enums.QrGeneralType;

public interface ScanCallback {
    void onError(String errCode, String errMsg);

    void onResult(QrGeneralType type, String data);
}
