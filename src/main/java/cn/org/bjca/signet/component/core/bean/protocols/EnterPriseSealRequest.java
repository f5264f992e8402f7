/*
 * Request body that sends only an access token when asking for enterprise seals; Gson writes the
 * field name as the JSON key.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class EnterPriseSealRequest {
    private String accessToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
