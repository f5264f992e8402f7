/*
 * Starts a batch signing for a list of sign-data group ids under an access token; both fields are
 * set-only.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import java.util.List;

public class BatchSignInitRequest {
    private String accessToken;
    private List<String> signDataGroupIdList;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSignDataGroupIdList(List<String> signDataGroupIdList) {
        this.signDataGroupIdList = signDataGroupIdList;
    }
}
