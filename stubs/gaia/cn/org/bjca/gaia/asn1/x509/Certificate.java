// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1.x509;

public class Certificate {

  private final org.bouncycastle.asn1.x509.Certificate certificate;

  public Certificate(org.bouncycastle.asn1.x509.Certificate certificate) {
    this.certificate = certificate;
  }

  public org.bouncycastle.asn1.x509.Certificate unwrap() {
    return certificate;
  }
}
