// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

public class KeyPairUtil {

  private static final ECNamedCurveParameterSpec SM2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");

  // "SM2_Public" (raw point or SubjectPublicKeyInfo) -> EC key on sm2p256v1; "RSA_Public" -> RSA key
  public static PublicKey convertPublicKey(BjcaKey key) throws PkiException {
    try {
      byte[] encoded = key.getKey();
      if ("RSA_Public".equals(key.getType())) {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
      }
      if (encoded[0] == 0x30) {
        encoded = SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getBytes();
      }
      ECPoint q = SM2.getCurve().decodePoint(encoded);
      if (q.isInfinity()) {
        throw new IllegalArgumentException("point at infinity");
      }
      return new BCECPublicKey("EC", new ECPublicKeySpec(q, SM2), BouncyCastleProvider.CONFIGURATION);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new PkiException("invalid public key", e);
    }
  }

  // RSA keys keep their SubjectPublicKeyInfo; others are read from it as SM2 (raw point)
  public static BjcaKey convertPublicKey(PublicKey publicKey) throws PkiException {
    if (publicKey instanceof RSAPublicKey) {
      return new BjcaKey("RSA_Public", publicKey.getEncoded());
    }
    ECPublicKey key = (ECPublicKey) convertPublicKey(new BjcaKey("SM2_Public", publicKey.getEncoded()));
    return new BjcaKey("SM2_Public", key.getQ().getEncoded(false));
  }
}
