/*
 * Self-registration reply that returns an auth code, plus the inherited error fields.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class SelfRegResponse extends MsspResponseBase {
    private String authCode;

    public String getAuthCode() {
        return authCode;
    }
}
