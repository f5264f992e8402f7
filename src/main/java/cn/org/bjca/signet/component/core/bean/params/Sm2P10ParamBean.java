/*
 * SM2 certificate request inputs: the to-be-signed request, the server's signature and the server
 * public key, read through getters only.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class Sm2P10ParamBean {
    private String sm2TBSCertReq;
    private String sm2ServerSign;
    private String sm2ServerPubKey;

    public String getSm2TBSCertReq() {
        return sm2TBSCertReq;
    }

    public String getSm2ServerSign() {
        return sm2ServerSign;
    }

    public String getSm2ServerPubKey() {
        return sm2ServerPubKey;
    }
}
