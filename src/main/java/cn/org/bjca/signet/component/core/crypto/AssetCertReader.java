/*
 * Loads one X.509 certificate from the app's assets so HttpClient.setTrustedCert can pin HTTPS to
 * it.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads the server certificate that the app trusts when useSelfSignCert is "true".
 */
public class AssetCertReader {

    /**
     * Public and mutable, so readCert opens whichever asset name is set at the moment of the call.
     */
    public static String certFileName = "signet_trust.cer";

    public static X509Certificate readCert(Context context) throws IOException, CertificateException {
        // Throws IOException if the asset is missing and CertificateException if its bytes are not
        // a certificate; the stream is closed either way. The cast holds because an X.509 factory
        // yields X509Certificate.
        try (InputStream in = context.getAssets().open(certFileName)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
