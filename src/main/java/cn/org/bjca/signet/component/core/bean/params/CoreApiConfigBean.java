/*
 * Configuration values: app id, the QR-code and main service URLs, a self-signed-certificate
 * switch and the soft-cert service URL. All are strings, the switch included, and each is read
 * through a getter only.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class CoreApiConfigBean {
    private String appId;
    private String qrCodeServUrl;
    private String signetServUrl;
    private String useSelfSignCert;
    private String servUrlSoftCert;

    public String getAppId() {
        return appId;
    }

    public String getQrCodeServUrl() {
        return qrCodeServUrl;
    }

    public String getSignetServUrl() {
        return signetServUrl;
    }

    public String getUseSelfSignCert() {
        return useSelfSignCert;
    }

    public String getServUrlSoftCert() {
        return servUrlSoftCert;
    }
}
