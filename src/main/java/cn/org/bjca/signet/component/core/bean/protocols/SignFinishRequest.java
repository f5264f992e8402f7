/*
 * Request body that completes a signing round. It sends the access token, the group id that the
 * init step returned in SignInitResponse, and the signed SignDataInfos list, all under these JSON
 * names.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import java.util.List;

public class SignFinishRequest {
    private String accessToken;
    private String signDataGroupId;
    private List<SignDataInfos> signDataInfos;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSignDataGroupId(String signDataGroupId) {
        this.signDataGroupId = signDataGroupId;
    }

    public void setSignDataInfos(List<SignDataInfos> signDataInfos) {
        this.signDataInfos = signDataInfos;
    }
}
