// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.param;

public class SM3Param {

  private final byte[] publicKey;

  // the signer's SM2 public key, for the Z value
  public SM3Param(byte[] publicKey) {
    this.publicKey = publicKey;
  }

  public byte[] getPublicKey() {
    return publicKey;
  }
}
