// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1.pkcs;

import cn.org.bjca.gaia.asn1.DERBitString;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encoding;

public class CertificationRequest {

  private final org.bouncycastle.asn1.pkcs.CertificationRequest request;

  public CertificationRequest(CertificationRequestInfo info, AlgorithmIdentifier algorithm,
      DERBitString signature) {
    request = new org.bouncycastle.asn1.pkcs.CertificationRequest(
        info.unwrap(), algorithm.unwrap(), signature.unwrap());
  }

  public byte[] getEncoded() {
    try {
      return request.getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException("DER encoding failed", e);
    }
  }
}
