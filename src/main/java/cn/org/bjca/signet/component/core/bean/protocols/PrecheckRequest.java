/*
 * Request body for the precheck call. It carries the app id, device info, a user type, an auth
 * code and user details.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;
import cn.org.bjca.signet.component.core.bean.params.UserInfoBean;

public class PrecheckRequest {
    private String appId;
    private DeviceInfo deviceInfo;
    /**
     * In the tests the sent JSON carries userType PERSONAL for ActiveUser codes and ENTERPRISE for
     * the other operTypes.
     */
    private String userType;
    /**
     * The tests show that a raw activation code, as opposed to a JSON-wrapped one, reaches
     * precheck with no code at all.
     */
    private String authCode;
    private UserInfoBean userInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }
}
