/*
 * Names a device by id and display name; RegwithAuthCodeRequest embeds it.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class DeviceInfo {
    private String deviceId;
    private String deviceName;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
