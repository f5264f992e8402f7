// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.param;

public class SymmCipherParam {

  private final IVParam ivParam;
  private final int keyBits;

  public SymmCipherParam(IVParam ivParam, GenKeyParam genKeyParam, int keyBits) {
    this.ivParam = ivParam;
    this.keyBits = keyBits;
  }

  public IVParam getIvParam() {
    return ivParam;
  }

  public int getKeyBits() {
    return keyBits;
  }
}
