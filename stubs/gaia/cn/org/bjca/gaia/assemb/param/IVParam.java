// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.param;

import java.security.SecureRandom;

public class IVParam {

  private byte[] iv;

  // starts with a fresh random IV of the given length until setIv replaces it
  public IVParam(int length) {
    iv = new byte[length];
    new SecureRandom().nextBytes(iv);
  }

  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  public byte[] getIv() {
    return iv;
  }
}
