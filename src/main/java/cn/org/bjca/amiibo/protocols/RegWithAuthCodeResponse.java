/*
 * Reply to registration by auth code. It adds the user's MSSP id, mobile, name, access token and
 * app policy to the shared response base. The activity copies the MSSP id into the result as
 * USER_MSSPID.
 */
package cn.org.bjca.amiibo.protocols;

import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;

public class RegWithAuthCodeResponse extends MsspResponseBase {
    private String msspID;
    private String mobile;
    private String name;
    private String accessToken;
    private String appPolicy;

    public String getMsspID() {
        return msspID;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppPolicy() {
        return appPolicy;
    }
}
