/*
 * PIN challenge request: algorithm policy, a memo, sign type and access token, all strings with
 * setters only. Two of these field names also appear on CertPolicy.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class ChallengePinRequest {
    private String algoPolicy;
    private String memo;
    private String signType;
    private String accessToken;

    public void setAlgoPolicy(String algoPolicy) {
        this.algoPolicy = algoPolicy;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
