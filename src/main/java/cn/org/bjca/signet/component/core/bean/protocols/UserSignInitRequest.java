/*
 * Request body that starts signing for one group, given by the access token and the
 * signDataGroupId.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class UserSignInitRequest {
    private String accessToken;
    private String signDataGroupId;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSignDataGroupId(String signDataGroupId) {
        this.signDataGroupId = signDataGroupId;
    }
}
