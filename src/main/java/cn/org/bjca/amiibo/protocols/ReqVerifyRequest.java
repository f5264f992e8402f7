/*
 * Request that opens a verification: algorithm, device id and name, client version and app id, all
 * strings. It is write-only, and nothing in it checks a field or gives it a default.
 */
package cn.org.bjca.amiibo.protocols;

public class ReqVerifyRequest {
    private String algo;
    private String deviceId;
    private String deviceName;
    private String clientVersion;
    private String appId;

    public void setAlgo(String algo) {
        this.algo = algo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
