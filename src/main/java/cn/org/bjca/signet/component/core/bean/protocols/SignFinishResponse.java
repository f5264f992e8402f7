package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import java.util.List;

public class SignFinishResponse {
    private String errCode;
    private String errMsg;
    private List<SignDataInfos> signDataInfos;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }
}
