// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.param;

public class GenKeyParam {

  // key generation options: unused, as the stand-in always makes a fresh random key
  public GenKeyParam(boolean flag, int value) {
  }
}
