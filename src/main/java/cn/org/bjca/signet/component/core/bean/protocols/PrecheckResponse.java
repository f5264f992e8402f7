package cn.org.bjca.signet.component.core.bean.protocols;

public class PrecheckResponse {
    private String errCode;
    private String errMsg;
    private String result;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getResult() {
        return result;
    }
}
