package cn.org.bjca.signet.component.core.bean.protocols;

public class GetAppConfigResponse {
    private String errCode;
    private String errMsg;
    private String appConfig;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getAppConfig() {
        return appConfig;
    }
}
