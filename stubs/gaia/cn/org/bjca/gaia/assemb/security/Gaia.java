// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.assemb.security;

import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.exception.PkiException;

public class Gaia {

  private static final Gaia INSTANCE = new Gaia();
  private final GaiaProvider provider = new GaiaProvider();

  public static Gaia getInstance() {
    return INSTANCE;
  }

  public void initProvider(String name) throws PkiException {
    openProvider(name);
  }

  public GaiaProvider openProvider(String name) throws PkiException {
    if (!"BJCAJE".equals(name)) {
      throw new PkiException("unknown provider: " + name);
    }
    return provider;
  }
}
