// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.util.encoders;

import cn.org.bjca.gaia.assemb.exception.PkiException;

public class Base64 {

  public static byte[] decode(String data) throws PkiException {
    try {
      return org.bouncycastle.util.encoders.Base64.decode(data);
    } catch (RuntimeException e) {
      throw new PkiException("invalid Base64", e);
    }
  }
}
