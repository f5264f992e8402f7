/*
 * Asks for one seal image by image id under an access token; the id field has the same name as in
 * EnterpriseSeal.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class EnterPriseSealImageRequest {
    private String accessToken;
    private String imageID;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }
}
