package cn.org.bjca.signet.component.core.bean.protocols;

public class SelfRegResponse {
    private String errCode;
    private String errMsg;
    private String authCode;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getAuthCode() {
        return authCode;
    }
}
