package cn.org.bjca.signet.component.core.bean.protocols;

public class GetKeyStateResponse {
    private String state;
    private String lockTime;
    private String errCode;
    private String errMsg;

    public String getState() {
        return state;
    }

    public String getLockTime() {
        return lockTime;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
