/*
 * RSA certificate request inputs: signing algorithm, to-be-signed request, server signature and
 * public key, all strings read through getters.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class RsaP10ParamBean {
    private String rsaSignAlg;
    private String rsaTBSCertReq;
    private String rsaServerSign;
    private String rsaPubKey;

    public String getRsaSignAlg() {
        return rsaSignAlg;
    }

    public String getRsaTBSCertReq() {
        return rsaTBSCertReq;
    }

    public String getRsaServerSign() {
        return rsaServerSign;
    }

    public String getRsaPubKey() {
        return rsaPubKey;
    }
}
