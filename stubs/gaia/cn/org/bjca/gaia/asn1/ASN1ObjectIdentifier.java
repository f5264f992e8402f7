// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1;

public class ASN1ObjectIdentifier {

  private final org.bouncycastle.asn1.ASN1ObjectIdentifier oid;

  public ASN1ObjectIdentifier(String identifier) {
    oid = new org.bouncycastle.asn1.ASN1ObjectIdentifier(identifier);
  }

  public org.bouncycastle.asn1.ASN1ObjectIdentifier unwrap() {
    return oid;
  }
}
