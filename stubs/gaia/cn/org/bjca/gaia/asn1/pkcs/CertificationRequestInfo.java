// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1.pkcs;

import cn.org.bjca.gaia.asn1.ASN1Sequence;

public class CertificationRequestInfo {

  private final org.bouncycastle.asn1.pkcs.CertificationRequestInfo info;

  public CertificationRequestInfo(ASN1Sequence sequence) {
    info = org.bouncycastle.asn1.pkcs.CertificationRequestInfo.getInstance(sequence.unwrap());
  }

  public org.bouncycastle.asn1.pkcs.CertificationRequestInfo unwrap() {
    return info;
  }
}
