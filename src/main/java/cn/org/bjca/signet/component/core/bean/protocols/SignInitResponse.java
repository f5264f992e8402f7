/*
 * Reply to the sign-init step. It describes the work to sign (algorithm policy, sign type, data
 * type, memo), lists it as SignDataInfos, and gives the signDataGroupId that SignFinishRequest
 * carries back. Every field is filled by Gson and read through a getter.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import java.util.List;

public class SignInitResponse extends MsspResponseBase {
    private String algoPolicy;
    private String signType;
    private String dataType;
    /**
     * The same id is sent again in UserSignInitRequest and SignFinishRequest.
     */
    private String signDataGroupId;
    private List<SignDataInfos> signDataInfos;
    private String memo;

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public String getSignType() {
        return signType;
    }

    public String getDataType() {
        return dataType;
    }

    public String getSignDataGroupId() {
        return signDataGroupId;
    }

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }

    public String getMemo() {
        return memo;
    }
}
