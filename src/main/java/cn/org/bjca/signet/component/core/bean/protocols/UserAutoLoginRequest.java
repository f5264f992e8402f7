package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;

/**
 * Request body for automatic login. It identifies the app, the device through DeviceInfoUtil's
 * DeviceInfo, and the user by msspID, which is serialized under that exact spelling.
 */
public class UserAutoLoginRequest {
    private String appId;
    private DeviceInfo deviceInfo;
    private String msspID;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }
}
