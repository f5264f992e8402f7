// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1;

public class DERBitString {

  private final org.bouncycastle.asn1.DERBitString bitString;

  public DERBitString(byte[] data) {
    bitString = new org.bouncycastle.asn1.DERBitString(data);
  }

  public org.bouncycastle.asn1.DERBitString unwrap() {
    return bitString;
  }
}
