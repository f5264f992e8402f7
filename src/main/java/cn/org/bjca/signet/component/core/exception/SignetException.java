/*
 * Checked exception that carries an error code beside its message. The code is 0x12200000 unless
 * the two-argument constructor sets another.
 */
package cn.org.bjca.signet.component.core.exception;

/**
 * 异常定义类
 */
public class SignetException extends Exception {
    private String errorCode;

    private SignetException() {
        errorCode = "0x12200000";
    }

    public SignetException(String message) {
        super(message);
        errorCode = "0x12200000";
    }

    public SignetException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
