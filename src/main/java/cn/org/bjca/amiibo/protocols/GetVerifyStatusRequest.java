/*
 * Carries only the verify id whose status is to be queried.
 */
package cn.org.bjca.amiibo.protocols;

public class GetVerifyStatusRequest {
    private String verifyId;

    public void setVerifyId(String verifyId) {
        this.verifyId = verifyId;
    }
}
