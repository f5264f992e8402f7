package cn.org.bjca.signet.component.core.bean.protocols;

public class EnterPriseSealImageResponse {
    private String errCode;
    private String errMsg;
    private String image;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getImage() {
        return image;
    }
}
