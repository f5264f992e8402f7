/*
 * Holds an activation code's version, operation type and data as plain strings, each with a getter
 * and setter; setting a value does no checking.
 */
package cn.org.bjca.amiibo.bean;

public class ActiveCodeBean {
    private String version;
    private String operType;
    private String data;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
