/*
 * Request body for a short-code lookup. Each setter fills one JSON field of the same name, and a
 * field left unset is null, which Gson leaves out of the JSON by default.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class GetDataByShortCodeRequest {
    private String serverName;
    private String shortCode;
    private String transId;

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }
}
