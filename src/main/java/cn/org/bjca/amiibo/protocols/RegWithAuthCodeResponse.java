package cn.org.bjca.amiibo.protocols;

public class RegWithAuthCodeResponse {
    private String errCode;
    private String errMsg;
    private String msspID;
    private String mobile;
    private String name;
    private String accessToken;
    private String appPolicy;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getMsspID() {
        return msspID;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppPolicy() {
        return appPolicy;
    }
}
