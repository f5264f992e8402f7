package cn.org.bjca.signet.component.core.bean.results;

import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import java.util.List;

/**
 * Result of a signing run. Its fields match the cert, PIN and SignDataInfos list that
 * SignCallback.onSuccess receives, plus a job id, and they are set through setters only.
 */
public class SignDataResult extends SignetBaseResult {
    private String cert;
    /**
     * Holds the PIN as plain text, as SignCallback also hands it over.
     */
    private String pin;
    private List<SignDataInfos> signDataInfos;
    private String signDataJobId;

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSignDataInfos(List<SignDataInfos> signDataInfos) {
        this.signDataInfos = signDataInfos;
    }

    public void setSignDataJobId(String signDataJobId) {
        this.signDataJobId = signDataJobId;
    }
}
