/*
 * Write-only request naming a user by MSSP id, verify id and app id for a certificate lookup.
 */
package cn.org.bjca.amiibo.protocols;

public class QueryUserCertRequest {
    private String msspId;
    private String verifyId;
    private String appId;

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public void setVerifyId(String verifyId) {
        this.verifyId = verifyId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
