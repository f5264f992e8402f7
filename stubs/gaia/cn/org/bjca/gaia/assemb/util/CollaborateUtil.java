// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

// two-party (collaborative) RSA and SM2 signing steps
public class CollaborateUtil {

  private static final ECPoint G = GMNamedCurves.getByName("sm2p256v1").getG();
  private static final BigInteger N = GMNamedCurves.getByName("sm2p256v1").getN();

  private final GaiaProvider provider;

  public CollaborateUtil(GaiaProvider provider) {
    this.provider = provider;
  }

  // client part of a PKCS#1 v1.5 RSA signature over digest mr: EM^tA mod n
  public byte[] semSign(String alg, byte[] tA, BjcaKey rsaPublicKey, byte[] mr) throws PkiException {
    boolean sha256 = alg.toUpperCase().contains("SHA256");
    if (!sha256 && !alg.toUpperCase().contains("SHA1") || mr == null || mr.length != (sha256 ? 32 : 20)) {
      throw new PkiException("unsupported algorithm or bad digest for " + alg);
    }
    BigInteger n = modulus(rsaPublicKey);
    RSADigestSigner signer = new RSADigestSigner(new NullDigest(),
        sha256 ? NISTObjectIdentifiers.id_sha256 : OIWObjectIdentifiers.idSHA1);
    signer.init(true, new RSAKeyParameters(true, n, new BigInteger(1, tA).mod(n)));
    signer.update(mr, 0, mr.length);
    try {
      return signer.generateSignature();
    } catch (CryptoException | RuntimeException e) {
      throw new PkiException("RSA partial signature failed", e);
    }
  }

  public byte[] combileRSASign(byte[] mA, byte[] mC, BjcaKey rsaPublicKey) throws PkiException {
    BigInteger n = modulus(rsaPublicKey);
    BigInteger s = new BigInteger(1, mA).multiply(new BigInteger(1, mC)).mod(n);
    return BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, s);
  }

  public byte[] generateSM2PublicKeyPoint(byte[] t) {
    return multiplyG(scalar(t));
  }

  public byte[] calckG(byte[] d) {
    return multiplyG(scalar(d));
  }

  // SM2 co-signing step: T = server share (a point, else SM3(t)*G), k1 = SM3(ms || mc), R = k1*T,
  // r = x(R) + mc, s1 = ms * (k1 + r), all mod n; returns { r, s1, k1*G }
  public byte[][] serverSemSign(byte[] t, byte[] ms, byte[] mc) {
    try {
      AlgPolicy sm3 = new AlgPolicy("SM3");
      ECPoint share;
      try {
        share = ((ECPublicKey) KeyPairUtil.convertPublicKey(new BjcaKey("SM2_Public", t))).getQ();
      } catch (PkiException e) {
        share = G.multiply(nonZero(scalar(provider.hash(sm3, t))));
      }
      BigInteger k1 = nonZero(scalar(provider.hash(sm3, Arrays.concatenate(ms, mc))));
      BigInteger r = share.multiply(k1).normalize().getAffineXCoord().toBigInteger().add(scalar(mc)).mod(N);
      BigInteger s1 = scalar(ms).multiply(k1.add(r)).mod(N);
      return new byte[][] {BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s1),
          multiplyG(k1)};
    } catch (PkiException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  // final SM2 co-signing step: s = re * (mS + t) - mC mod n; returns DER SEQUENCE { r, s }
  public byte[] clientSemSign(byte[] mC, byte[] mS, byte[] t, byte[] re, byte[] qPoint) throws PkiException {
    KeyPairUtil.convertPublicKey(new BjcaKey("SM2_Public", qPoint));
    BigInteger r = scalar(mC);
    BigInteger s = scalar(re).multiply(scalar(mS).add(scalar(t))).subtract(r).mod(N);
    try {
      return StandardDSAEncoding.INSTANCE.encode(N, r, s);
    } catch (IOException e) {
      throw new PkiException("DER encoding failed", e);
    }
  }

  private static BigInteger scalar(byte[] value) {
    return new BigInteger(1, value).mod(N);
  }

  private static BigInteger nonZero(BigInteger k) {
    return k.signum() == 0 ? BigInteger.ONE : k;
  }

  private static byte[] multiplyG(BigInteger k) {
    return G.multiply(nonZero(k)).normalize().getEncoded(false);
  }

  private static BigInteger modulus(BjcaKey rsaPublicKey) throws PkiException {
    PublicKey key = KeyPairUtil.convertPublicKey(rsaPublicKey);
    if (!(key instanceof RSAPublicKey)) {
      throw new PkiException("not an RSA public key");
    }
    return ((RSAPublicKey) key).getModulus();
  }
}
