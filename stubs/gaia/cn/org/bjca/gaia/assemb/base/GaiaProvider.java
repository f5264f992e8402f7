// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.base;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.util.KeyPairUtil;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class GaiaProvider {

  // ENTL (id bit length, 2 bytes) and the default SM2 user id
  private static final byte[] ENTL_ID = "\0\u00801234567812345678".getBytes(StandardCharsets.ISO_8859_1);

  private final SecureRandom random = new SecureRandom();

  public byte[] genRandom(int length) {
    byte[] out = new byte[length];
    random.nextBytes(out);
    return out;
  }

  // "SHA1", "SHA256", "SM3"; SM3 with an SM3Param gives the SM2 signing digest SM3(Z || data)
  public byte[] hash(AlgPolicy alg, byte[] data) throws PkiException {
    switch (alg.getName()) {
      case "SHA1": return digest(new SHA1Digest(), data);
      case "SHA256": return digest(new SHA256Digest(), data);
      case "SM3": break;
      default: throw new PkiException("unsupported digest: " + alg.getName());
    }
    if (!(alg.getParam() instanceof SM3Param)) {
      return digest(new SM3Digest(), data);
    }
    ECPublicKey pub = sm2Key(((SM3Param) alg.getParam()).getPublicKey());
    ECParameterSpec spec = pub.getParameters();
    // Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA); the points drop their 0x04 prefix
    byte[] z = digest(new SM3Digest(), ENTL_ID, spec.getCurve().getA().getEncoded(),
        spec.getCurve().getB().getEncoded(), Arrays.copyOfRange(spec.getG().getEncoded(false), 1, 65),
        Arrays.copyOfRange(pub.getQ().getEncoded(false), 1, 65));
    return digest(new SM3Digest(), z, data);
  }

  // "SM2": C1 (uncompressed) || C3 || C2; "SM4/CBC/PKCS5Padding" with an IVParam
  public byte[] encrypt(AlgPolicy alg, BjcaKey key, byte[] data) throws PkiException {
    if (!"SM2".equals(alg.getName())) {
      return sm4(true, alg, key, data);
    }
    ECPublicKey pub = sm2Key(key.getKey());
    try {
      SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
      engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(pub), random));
      return engine.processBlock(data, 0, data.length);
    } catch (InvalidKeyException | InvalidCipherTextException | RuntimeException e) {
      throw new PkiException("SM2 encryption failed", e);
    }
  }

  public byte[] decrypt(AlgPolicy alg, BjcaKey key, byte[] data) {
    try {
      return sm4(false, alg, key, data);
    } catch (PkiException e) {
      throw new IllegalStateException(e.getMessage(), e.getCause());
    }
  }

  private static byte[] sm4(boolean encrypt, AlgPolicy alg, BjcaKey key, byte[] data) throws PkiException {
    if (!"SM4/CBC/PKCS5Padding".equals(alg.getName())) {
      throw new PkiException("unsupported cipher: " + alg.getName());
    }
    try {
      PaddedBufferedBlockCipher cipher =
          new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
      byte[] iv = ((IVParam) alg.getParam()).getIv();
      cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key.getKey()), iv));
      byte[] out = new byte[cipher.getOutputSize(data.length)];
      int length = cipher.processBytes(data, 0, data.length, out, 0);
      return Arrays.copyOf(out, length + cipher.doFinal(out, length));
    } catch (InvalidCipherTextException | RuntimeException e) {
      throw new PkiException("SM4 failed", e);
    }
  }

  private static ECPublicKey sm2Key(byte[] key) throws PkiException {
    return (ECPublicKey) KeyPairUtil.convertPublicKey(new BjcaKey("SM2_Public", key));
  }

  private static byte[] digest(Digest digest, byte[]... parts) {
    for (byte[] part : parts) {
      digest.update(part, 0, part.length);
    }
    byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return out;
  }
}
