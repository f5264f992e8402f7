/*
 * Registration request sent with an auth code: user type, app id, the code itself, and a
 * DeviceInfo naming the device. It has only setters, so values are written here and never read
 * back.
 */
package cn.org.bjca.amiibo.protocols;

import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;

public class RegwithAuthCodeRequest {
    private String userType;
    private String appId;
    private String authCode;
    private DeviceInfo deviceInfo;

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
