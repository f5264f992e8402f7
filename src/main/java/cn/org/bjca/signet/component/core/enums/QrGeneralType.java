/*
 * The two kinds of scanned QR content that ScanCallback.onResult reports.
 */
package cn.org.bjca.signet.component.core.enums;

public enum QrGeneralType {
    SIGN_DATA,
    REGISTER
}
