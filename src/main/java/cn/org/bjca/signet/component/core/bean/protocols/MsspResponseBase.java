/*
 * Error fields shared by most server replies. Gson fills them from the JSON keys errCode and
 * errMsg, and the tests answer with errCode "0" on success.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class MsspResponseBase {
    private String errCode;
    private String errMsg;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
