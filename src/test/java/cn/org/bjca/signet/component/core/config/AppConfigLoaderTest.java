/*
 * Checks that loadAssetConfig fills ConfigUtil from the signet_config.json asset, keeps an
 * existing SEED_RANDOM and throws SignetException when the asset is missing. It also checks that
 * HttpClient can complete a request to a local HTTPS server that presents the certificate from
 * selfsign.p12.
 */
package cn.org.bjca.signet.component.core.config;

import static org.junit.Assert.*;

import android.content.Context;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.exception.SignetException;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppConfigLoaderTest extends HostTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void loadWritesKeysKeepsSeedAndFailsWithoutAsset() throws Exception {
        AppConfigLoader.loadAssetConfig(ctx);
        String qr = ConfigUtil.getValue(ctx, "QR_CODE_SERV_URL");
        assertTrue(qr, qr.startsWith("http://127.0.0.1:"));
        assertEquals("APP-0001", ConfigUtil.getValue(ctx, "APP_ID"));
        // SERV_URL is the QR code URL plus /MSSPServer/, while SERV_URL_SOFT_CERT is that URL
        // unchanged.
        assertEquals(qr + "/MSSPServer/", ConfigUtil.getValue(ctx, "SERV_URL"));
        assertEquals(qr, ConfigUtil.getValue(ctx, "SERV_URL_SOFT_CERT"));
        String seed = ConfigUtil.getValue(ctx, "SEED_RANDOM");
        assertFalse(seed.isEmpty());
        // A second load must not replace the seed the first load generated.
        AppConfigLoader.loadAssetConfig(ctx);
        assertEquals(seed, ConfigUtil.getValue(ctx, "SEED_RANDOM"));
        // configFileName is static, so the finally block restores it; otherwise later tests would
        // use the missing file even if this assertion failed.
        AppConfigLoader.configFileName = "missing.json";
        try {
            assertThrows(SignetException.class, () -> AppConfigLoader.loadAssetConfig(ctx));
        } finally {
            AppConfigLoader.configFileName = "signet_config.json";
        }
    }

    @Test
    public void selfSignedCertLetsHttpClientReachHttpsServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/selfsign.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only the server's key is needed, so null trust managers and a null random leave the
        // defaults in place.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back below to build SERV_URL.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> {
            byte[] body = "{\"errCode\":\"0\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        https.start();
        try {
            // Loading first fills the other config keys, and then only SERV_URL is pointed at this
            // server.
            AppConfigLoader.loadAssetConfig(ctx);
            ConfigUtil.setValue(ctx, "SERV_URL", "https://127.0.0.1:" + https.getAddress().getPort() + "/MSSPServer/");
            JsonObject answer = HttpClient.sendRequestSync(ctx, "m2/ping", new JsonObject(), JsonObject.class);
            // The server answers every path with the same body, so errCode 0 shows only that the
            // round trip over TLS worked.
            assertEquals("0", answer.get("errCode").getAsString());
        } finally {
            https.stop(0);
        }
    }
}
