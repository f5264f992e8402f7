/*
 * Request body that names the app, by appId, whose configuration is being asked for.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class GetAppConfigRequest {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
