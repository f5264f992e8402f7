/*
 * Request body for self-registration, made of an app id and a SelfRegUserInfo. HttpClient
 * serializes it with Gson under these field names.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.SelfRegUserInfo;

public class SelfRegRequest {
    private String appId;
    private SelfRegUserInfo userInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserInfo(SelfRegUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
