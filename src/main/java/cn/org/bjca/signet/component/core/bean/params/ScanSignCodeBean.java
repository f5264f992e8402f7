/*
 * A scanned sign code's operation type and data payload, read-only.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class ScanSignCodeBean {
    private String operType;
    private String data;

    public String getOperType() {
        return operType;
    }

    public String getData() {
        return data;
    }
}
