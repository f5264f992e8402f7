// Stand-in for BJCA's gaia crypto library; BouncyCastle does the work.
package cn.org.bjca.gaia.asn1.oiw;

import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;

public interface OIWObjectIdentifiers {

  ASN1ObjectIdentifier sha1WithRSA =
      new ASN1ObjectIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.sha1WithRSA.getId());
}
