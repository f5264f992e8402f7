package cn.org.bjca.signet.component.core.bean.protocols;

public class UploadIDPicResponse {
    private String errCode;
    private String errMsg;
    private String fileId;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getFileId() {
        return fileId;
    }
}
