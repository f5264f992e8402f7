// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.param;

public class BjcaKey {

  private final String type;
  private final byte[] key;

  // type: "SM2_Public" (raw point or SubjectPublicKeyInfo), "RSA_Public" or "SM4"
  public BjcaKey(String type, byte[] key) {
    this.type = type;
    this.key = key;
  }

  public String getType() {
    return type;
  }

  public byte[] getKey() {
    return key;
  }
}
