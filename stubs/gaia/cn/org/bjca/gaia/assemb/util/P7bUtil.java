// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import java.security.Provider;
import java.util.Collection;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class P7bUtil {

  private static final Provider BC = new BouncyCastleProvider();

  public P7bUtil(GaiaProvider provider) {
  }

  public Certificate[] getCertChain(byte[] p7b) throws PkiException {
    try {
      Collection<X509CertificateHolder> holders = new CMSSignedData(p7b).getCertificates().getMatches(null);
      Certificate[] certs = new Certificate[holders.size()];
      int i = 0;
      for (X509CertificateHolder holder : holders) {
        certs[i++] = new Certificate(holder.toASN1Structure());
      }
      return certs;
    } catch (CMSException | RuntimeException e) {
      throw new PkiException("invalid PKCS#7 data", e);
    }
  }

  // certs[0] is trusted; every later cert must chain up to it through verified signatures
  public boolean validateCertChain(Certificate[] certs) throws PkiException {
    if (certs == null || certs.length < 2) {
      return false;
    }
    for (int i = 1; i < certs.length; i++) {
      X509CertificateHolder cert = new X509CertificateHolder(certs[i].unwrap());
      for (int step = 0; !cert.toASN1Structure().equals(certs[0].unwrap()); step++) {
        cert = step < certs.length ? issuer(cert, certs) : null;
        if (cert == null) {
          return false;
        }
      }
    }
    return true;
  }

  private static X509CertificateHolder issuer(X509CertificateHolder cert, Certificate[] certs) {
    for (Certificate candidate : certs) {
      org.bouncycastle.asn1.x509.Certificate issuer = candidate.unwrap();
      try {
        if (issuer.getSubject().equals(cert.getIssuer()) && cert.isSignatureValid(
            new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuer.getSubjectPublicKeyInfo()))) {
          return new X509CertificateHolder(issuer);
        }
      } catch (OperatorCreationException | CertException e) {
        // unusable key: try the next candidate
      }
    }
    return null;
  }
}
