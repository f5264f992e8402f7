/*
 * One certificate policy: id, algorithm policy, sign type, certificate generation type and PIN-use
 * policy, all strings with getters only. AppPolicy holds a list of these.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class CertPolicy {
    private String id;
    private String algoPolicy;
    private String signType;
    private String certGenType;
    private String usePINPolicy;

    public String getId() {
        return id;
    }

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public String getSignType() {
        return signType;
    }

    public String getCertGenType() {
        return certGenType;
    }

    public String getUsePINPolicy() {
        return usePINPolicy;
    }
}
