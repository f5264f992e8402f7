// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SymmCipherParam;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class EnvelopUtil {

  private final GaiaProvider provider;

  public EnvelopUtil(GaiaProvider provider) {
    this.provider = provider;
  }

  // SEQUENCE { OCTET STRING SM2(key), OCTET STRING iv, OCTET STRING SM4-CBC(key, iv, UTF-8 plainText) }
  public byte[] encodeEnvelop(AlgPolicy recipientAlg, AlgPolicy dataAlg, String plainText, byte[] publicKey)
      throws PkiException {
    if (!(dataAlg.getParam() instanceof SymmCipherParam)) {
      throw new PkiException("data algorithm needs a SymmCipherParam");
    }
    SymmCipherParam symm = (SymmCipherParam) dataAlg.getParam();
    IVParam iv = new IVParam(symm.getIvParam().getIv().length);
    byte[] key = provider.genRandom(symm.getKeyBits() / 8);
    byte[] cipherText = provider.encrypt(new AlgPolicy(dataAlg.getName(), iv), new BjcaKey("SM4", key),
        plainText.getBytes(StandardCharsets.UTF_8));
    byte[] encryptedKey = provider.encrypt(recipientAlg, new BjcaKey("SM2_Public", publicKey), key);
    try {
      return new DERSequence(new ASN1Encodable[] {new DEROctetString(encryptedKey),
          new DEROctetString(iv.getIv()), new DEROctetString(cipherText)}).getEncoded();
    } catch (IOException e) {
      throw new PkiException("DER encoding failed", e);
    }
  }
}
