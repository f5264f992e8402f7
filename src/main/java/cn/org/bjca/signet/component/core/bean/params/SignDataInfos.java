/*
 * One signing job's record: job id, data and signing parameters, then the signature or an error
 * code, plus a business id. Every field has a getter and setter. A list of these reaches
 * SignDataResult through the activity's onSuccess callback.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class SignDataInfos {
    private String signDataJobID;
    private String data;
    private String signParame;
    private String signature;
    /**
     * Left null unless a setter fills it; nothing here keeps the signature and the error code
     * exclusive of each other.
     */
    private String errCode;
    private String businessId;

    public String getSignDataJobID() {
        return signDataJobID;
    }

    public void setSignDataJobID(String signDataJobID) {
        this.signDataJobID = signDataJobID;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignParame() {
        return signParame;
    }

    public void setSignParame(String signParame) {
        this.signParame = signParame;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }
}
