/*
 * A scene's operation type, sign job id and data, each a string with a getter only.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class Scene {
    private String operType;
    private String signJobId;
    private String data;

    public String getOperType() {
        return operType;
    }

    public String getSignJobId() {
        return signJobId;
    }

    public String getData() {
        return data;
    }
}
