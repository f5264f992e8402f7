package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * Automatic-login reply that gives an access token and a sign image, plus the inherited error
 * fields.
 */
public class UserAutoLoginResponse extends MsspResponseBase {
    private String accessToken;
    private String signImage;

    public String getAccessToken() {
        return accessToken;
    }

    public String getSignImage() {
        return signImage;
    }
}
