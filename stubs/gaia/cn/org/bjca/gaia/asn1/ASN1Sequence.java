// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1;

public class ASN1Sequence {

  private final org.bouncycastle.asn1.ASN1Sequence sequence;

  private ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence sequence) {
    this.sequence = sequence;
  }

  // throws IllegalArgumentException when data is not an encoded SEQUENCE
  public static ASN1Sequence fromByteArray(byte[] data) {
    return new ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence.getInstance(data));
  }

  public org.bouncycastle.asn1.ASN1Sequence unwrap() {
    return sequence;
  }
}
