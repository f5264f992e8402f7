package cn.org.bjca.signet.component.core.bean.protocols;

public class UserAutoLoginResponse {
    private String errCode;
    private String accessToken;
    private String signImage;
    private String errMsg;

    public String getErrCode() {
        return errCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSignImage() {
        return signImage;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
