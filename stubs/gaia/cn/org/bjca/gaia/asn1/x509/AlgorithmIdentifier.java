// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1.x509;

import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;

public class AlgorithmIdentifier {

  private final org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm;

  public AlgorithmIdentifier(ASN1ObjectIdentifier oid) {
    algorithm = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(oid.unwrap());
  }

  public org.bouncycastle.asn1.x509.AlgorithmIdentifier unwrap() {
    return algorithm;
  }
}
