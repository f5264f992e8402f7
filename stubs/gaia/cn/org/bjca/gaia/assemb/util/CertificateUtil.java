// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import java.util.Objects;

public class CertificateUtil {

  public CertificateUtil(GaiaProvider provider) {
  }

  public Certificate convertToCertificate(byte[] der) throws PkiException {
    try {
      return new Certificate(org.bouncycastle.asn1.x509.Certificate.getInstance(Objects.requireNonNull(der)));
    } catch (RuntimeException e) {
      throw new PkiException("invalid certificate", e);
    }
  }
}
