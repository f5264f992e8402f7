/*
 * Wraps the Gaia "BJCAJE" provider for SM2, SM3, SM4 and SHA-1 operations and CollaborateUtil
 * signing steps, plus a built-in SM2 public key. The static block opens the provider once at class
 * load, and every provider-backed method shares it. getPublicKey unpacks the built-in key, which
 * hashAndEncrypt and encryptWithOtp use as the SM2 recipient after hashing or SM4-encrypting their
 * input. encryptSm4 and decryptSm4 share one fixed IV, so for a given key one inverts the other.
 * The other methods build a fresh Gaia utility over the shared provider for each call, or assemble
 * a PKCS#10 certification request from DER parts.
 */
package cn.org.bjca.signet.component.core.crypto;

import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.DERBitString;
import cn.org.bjca.gaia.asn1.oiw.OIWObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.CertificationRequest;
import cn.org.bjca.gaia.asn1.pkcs.CertificationRequestInfo;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.param.SymmCipherParam;
import cn.org.bjca.gaia.assemb.security.Gaia;
import cn.org.bjca.gaia.assemb.util.CertificateUtil;
import cn.org.bjca.gaia.assemb.util.CollaborateUtil;
import cn.org.bjca.gaia.assemb.util.EnvelopUtil;
import cn.org.bjca.gaia.assemb.util.KeyPairUtil;
import cn.org.bjca.gaia.assemb.util.P7bUtil;
import cn.org.bjca.gaia.util.encoders.Base64;
import cn.org.bjca.signet.component.core.exception.SignetException;

import java.security.PublicKey;

public class SmCryptoHelper {

  /**
   * Used by createCertRequest as the signature algorithm identifier whenever the algorithm name
   * does not contain "RSA".
   */
  public static String SM2_OID = "1.2.156.10197.1.501";
  /**
   * Base64 SubjectPublicKeyInfo that getPublicKey unpacks into the recipient key for
   * hashAndEncrypt and encryptWithOtp.
   */
  private static String publicKeyBase64 = "MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE5d5jboJWvV5d+f6JtARodj0daIXPHdVxjc0uBC7eSLxKG1KboH8r94Abd1/EYLxLsZqJ24OqwIRBOELnpG6cIw==";
  /**
   * Set once by the static block; stays null if opening the provider fails, and the methods that
   * use it then reach a null provider.
   */
  private static GaiaProvider provider;
  /**
   * IV length in bytes for both the envelope data cipher and SM4 encryption and decryption.
   */
  public static int ivLength = 16;

  static {
    // Runs once at class load, so the provider is ready before any static method runs; a
    // PkiException is only printed.
    Gaia gaia = Gaia.getInstance();
    try {
      gaia.initProvider("BJCAJE");
      provider = gaia.openProvider("BJCAJE");
    } catch (PkiException e) {
      e.printStackTrace();
    }

  }

  /**
   * Puts the Base64 trust certificate in front of the chain from the PKCS#7 bytes and validates
   * the combined array; a PkiException yields false.
   */
  public static Boolean verifyCertChain(byte[] p7b, String trustCertB64) {
    P7bUtil p7bUtil = new P7bUtil(provider);
    CertificateUtil certificateUtil = new CertificateUtil(provider);
    try {
      Certificate[] certChain = p7bUtil.getCertChain(p7b);
      Certificate trustCert = certificateUtil
          .convertToCertificate(Base64.decode(trustCertB64));
      // Example: a p7b holding 2 certificates gives an array of 3, with the trust certificate at
      // index 0 and the chain at indices 1 and 2 in p7b order.
      Certificate[] certs = new Certificate[certChain.length + 1];
      certs[0] = trustCert;
      for (int i = 1; i < certChain.length + 1; i++) {
        certs[i] = certChain[i - 1];
      }
      return p7bUtil.validateCertChain(certs);
    } catch (PkiException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * SM3-hashes the string's default-charset bytes into a 32-byte digest, SM2-encrypts it to the
   * built-in public key and Base64-encodes the result.
   */
  public static String hashAndEncrypt(String str)
      throws PkiException, SignetException {
    return Base64Util.encode(encryptWithSm2(hash("SM3", str.getBytes()), getPublicKey()));
  }

  /**
   * Builds a digital envelope: SM2 for the recipient and SM4/CBC/PKCS5Padding for the data, with a
   * 16-byte IV and a 128-bit data key.
   */
  public static byte[] envelopEncrypt(String plainText, byte[] recipientKey) {
    EnvelopUtil enveloper = new EnvelopUtil(provider);
    AlgPolicy recAlg = new AlgPolicy("SM2");
    SymmCipherParam dataAlg = new SymmCipherParam(new IVParam(ivLength), new GenKeyParam(false, -1),
        128);
    AlgPolicy dataAlgPolicy = new AlgPolicy("SM4/CBC/PKCS5Padding", dataAlg);
    byte[] result = null;
    try {
      result = enveloper.encodeEnvelop(recAlg, dataAlgPolicy, plainText, recipientKey);
    } catch (PkiException e) {
      e.printStackTrace();
    }
    // Null when encodeEnvelop throws a PkiException, so callers must check for null.
    return result;
  }

  public static PublicKey getPublicKey() throws PkiException {
    byte[] publicKeyBytes = Base64Util.decode(publicKeyBase64);
    // the raw 65-byte SM2 point follows the 26-byte SubjectPublicKeyInfo header
    byte[] publicKeyBytesEncoded = new byte[65];
    System.arraycopy(publicKeyBytes, 26,
        publicKeyBytesEncoded, 0, 65);
    BjcaKey bjcaKeyPublicKey = new BjcaKey("SM2_Public", publicKeyBytesEncoded);
    // The raw 65-byte point is wrapped as an "SM2_Public" BjcaKey and converted to a standard
    // PublicKey; the copy needs at least 26 + 65 = 91 decoded bytes.
    return KeyPairUtil.convertPublicKey(bjcaKeyPublicKey);
  }


  /**
   * The length is passed straight to the provider in bits, so 128 asks for 16 random bytes.
   */
  public static byte[] genRandom(int bitLength)
      throws PkiException {
    return provider.genRandom(bitLength);
  }

  public static byte[] semSign2(String signAlg, byte[] tA, PublicKey rPub, byte[] mr)
      throws PkiException {
    CollaborateUtil util = new CollaborateUtil(provider);
    return util.semSign(signAlg, tA, KeyPairUtil.convertPublicKey(rPub), mr);
  }

  public static byte[] generatePublicKeyPoint(byte[] tBytes) {
    CollaborateUtil util = new CollaborateUtil(provider);
    return util.generateSM2PublicKeyPoint(tBytes);
  }

  /**
   * Runs SM3 parameterised with the raw key bytes of rPub, so the same data gives different
   * digests under different keys; provider errors become SignetException.
   */
  public static byte[] sm3Hash(byte[] data, PublicKey rPub) throws SignetException {
    try {
      SM3Param sm3Param = new SM3Param(KeyPairUtil.convertPublicKey(rPub).getKey());
      AlgPolicy sm3 = new AlgPolicy("SM3", sm3Param);
      return provider.hash(sm3, data);
    } catch (PkiException e) {
      throw new SignetException(e.getMessage());
    }
  }

  // SM4 key is the first 16 bytes of SHA-1(otp); payload is SHA-1(originOtp) || originOtp,
  // and the SM4 result is then sealed with the SM2 public key
  public static byte[] encryptWithOtp(byte[] otp, byte[] originOtp) throws Exception {
    // Example: SHA-1 of otp gives 20 bytes and the first 16 become the SM4 key; for a 6-byte
    // originOtp the payload is 20 + 6 = 26 bytes, padded by SM4/CBC/PKCS5 to 32.
    byte[] shaOtp = hash("sha1", otp);
    byte[] sm4Key = new byte[16];
    System.arraycopy(shaOtp, 0, sm4Key, 0, 16);
    byte[] shaActualOtpResult = hash("sha1", originOtp);
    byte[] dataPartByte = new byte[shaActualOtpResult.length + originOtp.length];
    // The fixed count 20 matches the SHA-1 digest length that sizes the buffer above.
    System.arraycopy(shaActualOtpResult, 0, dataPartByte, 0, 20);
    System.arraycopy(originOtp, 0, dataPartByte, shaActualOtpResult.length, originOtp.length);
    byte[] encryptedOtp = encryptSm4(dataPartByte, sm4Key);
    // Only the SM4 step is null-checked here; the SM2 result is returned as produced.
    if (encryptedOtp == null) {
      throw new Exception("encrypt by otp return empty");
    }
    return encryptWithSm2(encryptedOtp, getPublicKey());
  }


  public static byte[] createCertRequest(byte[] certReqInfo, byte[] certReqSign, String algo) {
    ASN1Sequence ans1Seq;
    // certReqInfo must be the DER encoding of a SEQUENCE, or the cast fails.
    ans1Seq = (ASN1Sequence) ASN1Sequence.fromByteArray(certReqInfo);
    CertificationRequestInfo requestInfo = new CertificationRequestInfo(ans1Seq);
    CertificationRequest certReq;
    // The match is case-insensitive: any name containing "rsa" gets the sha1WithRSA identifier,
    // and every other name gets SM2_OID.
    if(algo.toUpperCase().contains("RSA")) {
      certReq = new CertificationRequest(
          requestInfo,
          new AlgorithmIdentifier(OIWObjectIdentifiers.sha1WithRSA),
          new DERBitString(certReqSign));
    } else {
      certReq = new CertificationRequest(
          requestInfo,
          new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM2_OID)),
          new DERBitString(certReqSign));
    }
    return certReq.getEncoded();
  }


  /**
   * Each CollaborateUtil wrapper below builds a new CollaborateUtil over the shared provider per
   * call and converts any PublicKey argument to the library's key type.
   */
  public static byte[] combineRsaSign(byte[] mADate, byte[] mCDate, PublicKey rsaPublicKey)
      throws PkiException {
    CollaborateUtil util = new CollaborateUtil(provider);
    return util.combileRSASign(mADate, mCDate, KeyPairUtil.convertPublicKey(rsaPublicKey));
  }

  public static byte[] clientSemSign2(byte[] mCDate, byte[] mSDate, byte[] tBytes, byte[] re,
      byte[] qPoint)
      throws PkiException {
    CollaborateUtil util = new CollaborateUtil(provider);
    return util.clientSemSign(mCDate, mSDate, tBytes, re, qPoint);
  }

  public static byte[][] serverSemSign2(byte[] tBytes, byte[] msDate, byte[] mCDate) {
    CollaborateUtil util = new CollaborateUtil(provider);
    return util.serverSemSign(tBytes, msDate, mCDate);
  }

  /**
   * The name is upper-cased before lookup, so "sha1" and "SHA1" select the same algorithm;
   * provider errors become SignetException.
   */
  public static byte[] hash(String algName, byte[] data) throws SignetException {
    AlgPolicy algPolicy = new AlgPolicy(algName.toUpperCase());
    try {
      return provider.hash(algPolicy, data);
    } catch (PkiException e) {
      throw new SignetException(e.getMessage());
    }
  }

  public static byte[] calculateG(byte[] d) {
    CollaborateUtil util = new CollaborateUtil(provider);
    return util.calckG(d);
  }


  /**
   * Any exception, including key conversion, returns null instead of throwing, so callers see null
   * on failure.
   */
  private static byte[] encryptWithSm2(byte[] data, PublicKey publicKey) {
    try {
      AlgPolicy sm2 = new AlgPolicy("SM2");
      return provider.encrypt(sm2, KeyPairUtil.convertPublicKey(publicKey),
          data);
    } catch (Exception e) {
      return null;
    }
  }

  public static byte[] encryptSm4(byte[] plainText, byte[] secKeyBytes) throws PkiException {
    IVParam ivParam = new IVParam(ivLength);
    // The IV is the fixed SignHelper.reversedNibbles, not a random one, so the same key and
    // plaintext always give the same ciphertext.
    ivParam.setIv(SignHelper.reversedNibbles);
    AlgPolicy sm4 = new AlgPolicy("SM4/CBC/PKCS5Padding", ivParam);
    return provider.encrypt(sm4, new BjcaKey("SM4", secKeyBytes),
        plainText);
  }

  /**
   * Must use the same IV and transformation as encryptSm4, so it decrypts exactly what encryptSm4
   * produced under the same key.
   */
  public static byte[] decryptSm4(byte[] cipherText, byte[] secKeyBytes) {
    IVParam ivParam = new IVParam(ivLength);
    ivParam.setIv(SignHelper.reversedNibbles);
    AlgPolicy sm4 = new AlgPolicy("SM4/CBC/PKCS5Padding", ivParam);
    return provider.decrypt(sm4,
        new BjcaKey("SM4", secKeyBytes), cipherText);
  }
}
