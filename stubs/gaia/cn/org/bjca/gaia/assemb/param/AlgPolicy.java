// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.param;

public class AlgPolicy {

  private final String name;
  private final Object param;

  public AlgPolicy(String name) {
    this(name, (Object) null);
  }

  public AlgPolicy(String name, SymmCipherParam param) {
    this(name, (Object) param);
  }

  public AlgPolicy(String name, IVParam param) {
    this(name, (Object) param);
  }

  public AlgPolicy(String name, SM3Param param) {
    this(name, (Object) param);
  }

  private AlgPolicy(String name, Object param) {
    this.name = name;
    this.param = param;
  }

  public String getName() {
    return name;
  }

  public Object getParam() {
    return param;
  }
}
