/*
 * Client half of RSA and SM2 signing and certificate enrollment, built on per-user secret bytes.
 * The secret comes from the device ID, a random value stored per user and key name, and the user
 * certificate. fillCertParams generates and seals a fresh random for the server. The signing
 * methods and fillP10Responses later read a random back from UserInfoStore under the same key
 * names (_RSA_SIGN_RANDOM and the like) and rebuild the secret through deriveRandomBytes. The
 * class also SM4-encrypts and decrypts strings with a key kept in a static field, derived once
 * from the device ID and the SEED_RANDOM setting.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.component.core.config.AppConfigLoader;
import cn.org.bjca.signet.component.core.bean.params.CertParamRsa;
import cn.org.bjca.signet.component.core.bean.params.CertParamSm2;
import cn.org.bjca.signet.component.core.bean.params.CertPolicy;
import cn.org.bjca.signet.component.core.bean.params.RsaP10ParamBean;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.params.Sm2P10ParamBean;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignInitResponse;
import cn.org.bjca.signet.component.core.db.UserInfoStore;
import cn.org.bjca.signet.component.core.exception.SignetException;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;

public class SignHelper {

    /**
     * 16-byte SM4 key shared by encrypt and decrypt. initCachedKey fills it on first use, and it
     * then stays fixed for the life of the class.
     */
    private static byte[] cachedKey;

    public static byte[] reversedNibbles =
            {(byte)(0xf), (byte)(0xe), (byte)(0xd),
                    (byte)(0xc), (byte)(0xb), (byte)(0xa),
                    (byte)(0x9), (byte)(0x8), (byte)(0x7),
                    (byte)(0x6), (byte)(0x5), (byte)(0x4),
                    (byte)(0x3), (byte)(0x2), (byte)(0x1),
                    (byte)(0x0)};

    /**
     * Returns len bytes from SmCryptoHelper.genRandom as Base64. Callers in this class decode the
     * result straight back into raw bytes.
     */
    public static String randomBase64String(int len) throws PkiException {
        return Base64Util.encode(SmCryptoHelper.genRandom(len));
    }

    /**
     * Produces this client's share of a signature over one item. The algorithm name is validated
     * and put in digest-first form. Then the user's certificate and random key names are chosen,
     * the digest is formed, and the result is built by algorithm. RSA returns the Base64 output of
     * semSign2. SM2 returns three Base64 parts from serverSemSign2, joined by ';'.
     */
    public static String signData(Context context, BatchSignInitResponse.BatchUserSignDataGroupInitListBean.SignDataDetailBean signInit, String signType, String type, String random, String userName, String userCert)
            throws SignetException {
        // The name must mention RSA or SM2, one of SHA1, SHA256 or SM3, and WITH. "SM3withSM2"
        // passes all three checks, while "SM2" alone fails the digest check. Each rejection
        // carries 0x12200001 followed by the given name.
        if (!(signType.toUpperCase().trim().contains("RSA")
                || signType.toUpperCase().trim().contains("SM2"))) {
            throw new SignetException("0x12200001 :" + signType);
        }

        if (!(signType.toUpperCase().trim().contains("SHA1")
                || signType.toUpperCase().trim().contains("SHA256")
                || signType.toUpperCase().trim().contains("SM3"))) {
            throw new SignetException("0x12200001 :" + signType);
        }

        if (!signType.toUpperCase().trim().contains("WITH")) {
            throw new SignetException("0x12200001 :" + signType);
        }

        // Key-first names are flipped to digest-first. "RSAwithSHA256" uppercases to
        // RSAWITHSHA256, splits into RSA and SHA256, and becomes "SHA256WITHRSA". Names already
        // digest-first keep their case, which the uppercasing in later checks absorbs.
        if (signType.toUpperCase().trim().startsWith("RSA")
                || signType.toUpperCase().trim().startsWith("SM2")) {
            String[] signTypeArray = signType.toUpperCase().trim().split("WITH");
            signType = signTypeArray[1] + "WITH" + signTypeArray[0];
        }

        try {
            String fileType = "";
            String fileTypeRandom = "";
            // A type of "AUTH", in any case, selects the authentication certificate and random.
            // Every other value selects the signing ones.
            if (signType.toUpperCase().trim().contains("RSA")) {
                fileType = type.equalsIgnoreCase("AUTH") ? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";

                fileTypeRandom = type.equalsIgnoreCase("AUTH") ? "_RSA_AUTH_RANDOM" : "_RSA_SIGN_RANDOM";
            } else if (signType.toUpperCase().trim().contains("SM2")) {
                fileType = type.equalsIgnoreCase("AUTH") ? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";

                fileTypeRandom = type.equalsIgnoreCase("AUTH") ? "_SM2_AUTH_RANDOM" : "_SM2_SIGN_RANDOM";
            }

            // The user's Base64 certificate, stored under the key name chosen above.
            String cert = UserInfoStore.getInstance(context).getUserInfo(userName, fileType);

            SmCryptoHelper.generatePublicKeyPoint(SmCryptoHelper.genRandom(SmCryptoHelper.ivLength));
            byte[] hashedRandom = null;
            // "CLEAR_DATA" means the item data is raw content that is hashed here. Any other value
            // treats the decoded data as an existing digest.
            if (random.equalsIgnoreCase("CLEAR_DATA")) {
                SmCryptoHelper.generatePublicKeyPoint(SmCryptoHelper.genRandom(SmCryptoHelper.ivLength));

                //生成选择明文的摘要值
                if (signType.toUpperCase().trim().contains("RSA")) {//RSA直接使用
                    // The digest name is whatever remains after removing WITH and RSA, so
                    // SHA256WITHRSA hashes with SHA256.
                    hashedRandom = SmCryptoHelper.hash(signType.toUpperCase().trim().replace("WITH", "").replace("RSA", "").trim(), Base64Util.decode(signInit.getData()));
                } else if (signType.toUpperCase().trim().contains("SM2")) {//SM2需要公钥点生成
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(Base64Util.decode(cert)));

                    // An SM2 signing digest includes a value derived from the signer's public key,
                    // so the certificate is parsed to supply it.
                    hashedRandom = SmCryptoHelper.sm3Hash(Base64Util.decode(signInit.getData()), certificate.getPublicKey());
                }
            } else {
                hashedRandom = Base64Util.decode(signInit.getData());
            }

            if (signType.toUpperCase().trim().contains("RSA")) {

                byte[] certBytes = Base64Util.decode(cert);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(certBytes));

                PublicKey publicKey = certificate.getPublicKey();
                // Client secret for this user, recomputed from the device, the stored random and
                // userCert.
                byte[] randomBCE = deriveRandomBytes(context, userName, userCert, fileTypeRandom);

                if (signType.toUpperCase().trim().contains("SHA1")) {
                    byte[] temp = new byte[20];

                    if (hashedRandom == null)
                        throw new SignetException("0x12200000", "hash calculate error");
                    // Keeps the last 20 bytes of the digest input. An input shorter than 20 bytes
                    // makes arraycopy throw, which reaches the caller as SignetException.
                    System.arraycopy(hashedRandom, hashedRandom.length - 20, temp, 0, 20);

                    hashedRandom = temp;

                } else if (signType.toUpperCase().trim().contains("SHA256")) {
                    byte[] temp = new byte[32];

                    if (hashedRandom == null)
                        throw new SignetException("0x12200000", "hash calculate error");
                    // Same as the SHA-1 case, with the last 32 bytes kept.
                    System.arraycopy(hashedRandom, hashedRandom.length - 32, temp, 0, 32);

                    hashedRandom = temp;

                } else {
                    // The remaining accepted RSA combination, SM3 with RSA, passes a null digest
                    // to semSign2.
                    hashedRandom = null;
                }

                // The normalized name is passed lowercased, for example "sha256withrsa".
                byte[] signatureData = SmCryptoHelper.semSign2(signType.toLowerCase().trim(), randomBCE, publicKey, hashedRandom);

                return Base64Util.encode(signatureData);
            } else {//SM2
                byte[] randomBCE = deriveRandomBytes(context, userName, userCert, fileTypeRandom);

                // Combines server parameters from getSignParame with the client secret and digest
                // into three byte arrays.
                byte[][] signParts = SmCryptoHelper.serverSemSign2(Base64Util.decode(signInit.getSignParame()),
                        randomBCE,
                        hashedRandom);

                // Format "p0;p1;p2", each part in Base64. computeSignatureBlock splits server data
                // of the same shape at ';'.
                String signData = Base64Util.encode(signParts[0]) + ";" + Base64Util.encode(signParts[1]) + ";" + Base64Util.encode(signParts[2]);

                return signData;
            }
        } catch (Exception exception) {
            // Every failure is rewrapped with only its message. The 0x12200001 code from the
            // checks above is therefore replaced by the default 0x12200000.
            throw new SignetException(exception.getMessage());
        }
    }

    /**
     * Derives the key on the first call. It returns "" for null or empty input, and otherwise
     * SM4-encrypts the string's default-charset bytes and Base64-encodes the result.
     */
    public static String encrypt(Context context, String toBeCrypt) throws SignetException {
        if (cachedKey == null) {
            initCachedKey(context);
        }
        if (TextUtils.isEmpty(toBeCrypt)) return "";
        try {
            return Base64Util.encode(SmCryptoHelper.encryptSm4(toBeCrypt.getBytes(), cachedKey));
        } catch (Exception e) {
            throw new SignetException(e.getMessage());
        }
    }

    /**
     * Generates a fresh 32-byte random for one key name and records it, with its type, in
     * AppConfigLoader's static lists. It then hashes password, random and certificate through
     * digestConcat. The result, after generatePublicKeyPoint for SM2 names, is envelope-encrypted
     * to keyAlias and returned as Base64.
     */
    private static String sealRandom(Context context, String keyAlias, String randomType, String userName, String userCert) throws PkiException, SignetException {
        String deviceId = DeviceInfoUtil.getDeviceId(context);
        String userPassword = deviceId;

        // The "SIGNET_SDK2.1" suffix is added whenever SEED_RANDOM is non-empty. initCachedKey and
        // deriveRandomBytes apply the same rule, and all three must agree, or the values derived
        // later will not match.
        if (!TextUtils.isEmpty(ConfigUtil.getValue(context, "SEED_RANDOM"))) {
            userPassword += "SIGNET_SDK2.1";
        }

        byte[] randomKey = Base64Util.decode(randomBase64String(32));

        byte[] certParam = userCert.getBytes();

        // Both lists are appended in the same order, so a type and its random share an index.
        AppConfigLoader.randomTypeList.add(randomType);
        AppConfigLoader.randomKeyList.add(Base64Util.encode(randomKey));

        byte[] hashedRandom = digestConcat(randomType, userPassword.getBytes(), randomKey, certParam);

        byte[] encryptedRandom = null;
        byte[] sm2Output = null;
        // randomType is expected to name RSA or SM2. fillCertParams only passes such names.
        if (randomType.contains("RSA")) {//RSA直接使用
            encryptedRandom = encryptBytes(keyAlias, hashedRandom);
        }

        if (randomType.contains("SM2")) {
            sm2Output = SmCryptoHelper.generatePublicKeyPoint(hashedRandom);
            encryptedRandom = encryptBytes(keyAlias, sm2Output);
        }

        return Base64Util.encode(encryptedRandom);
    }

    /**
     * Completes a two-party signature over a to-be-signed request. The input digest is the decoded
     * data itself when dataType is "HASH", and otherwise its SHA-1. For RSA, the client's semSign2
     * share is merged with the server signature by combineRsaSign. For SM2, the three server parts
     * go to clientSemSign2 together with the client secret and the server public key.
     */
    private static String computeSignatureBlock(Context context, String userName, String randomType, String userCert, String signAlg, String dataType, String dataB64, String signData, String pubKey ) throws PkiException, SignetException {
        byte[] hashedRandom = null;

        if (dataType.equalsIgnoreCase("HASH")) {// 已经做了哈希
            hashedRandom = Base64Util.decode(dataB64);
        } else {
            hashedRandom = SmCryptoHelper.hash("SHA1", Base64Util.decode(dataB64));
        }

        byte[] signature = null;
        if (signAlg.contains("RSA")) {//RSA直接使用
            try {
                byte[] pubKeyBC = Base64Util.decode(pubKey);

                // pubKey is expected as a Base64 X.509 SubjectPublicKeyInfo encoding.
                X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKeyBC);

                PublicKey publicKey = null;

                try{
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    publicKey  = kf.generatePublic(spec);
                }catch (Exception e){
                   // Rethrown unchecked, then caught by the outer catch and turned into a
                   // SignetException carrying its message.
                   throw new RuntimeException(e);
                }

                byte[] clientSignature = SmCryptoHelper.semSign2(signAlg, deriveRandomBytes(context, userName, userCert, randomType), publicKey, hashedRandom);

                signature = SmCryptoHelper.combineRsaSign(clientSignature, Base64Util.decode(signData), publicKey);
            } catch (Exception e) {
                throw new SignetException(e.getMessage());
            }
        }else{
            // Expects at least three ';'-separated Base64 parts. Fewer parts throw an unchecked
            // exception, because this branch has no try.
            String[] signArray = signData.split(";");
            String signature1 = signArray[0];
            String signature2 = signArray[1];
            String signature3 = signArray[2];

            signature = SmCryptoHelper.clientSemSign2(Base64Util.decode(signature1), Base64Util.decode(signature2),
                    Base64Util.decode(signature3),  deriveRandomBytes(context, userName, userCert, randomType),
                    Base64Util.decode(pubKey));
        }

        return Base64Util.encode(signature);
    }

    /**
     * An algorithm name containing "RSA" builds an RSA request, and any other name builds an SM2
     * request. Every failure is reported only as "Client Cipher Error".
     */
    private static String certRequest(String signAlg, String tbsCsrB64, String signatureB64) throws SignetException{
        try {
            return Base64Util.encode(signAlg.contains("RSA")
                ? SmCryptoHelper.createCertRequest(Base64Util.decode(tbsCsrB64),
                Base64Util.decode(signatureB64), "RSA")
                : SmCryptoHelper.createCertRequest(Base64Util.decode(tbsCsrB64),
                Base64Util.decode(signatureB64), "SM2")
            );
        } catch (Exception e) {
            throw new SignetException("Client Cipher Error");
        }
    }

    /**
     * Batch form of signData. It validates and normalizes signType the same way and looks up the
     * certificate once. It then writes each item's signature into that item and returns the same
     * list. A failure on one item aborts the rest, but items already processed keep their new
     * signatures.
     */
    public static List<SignDataInfos> signDataList(Context context,List<SignDataInfos> signDataInfosList, String signType, String type, String random, String userName, String userCert)
            throws SignetException {

        if (!(signType.toUpperCase().trim().contains("RSA")
                || signType.toUpperCase().trim().contains("SM2"))) {
            throw new SignetException("0x12200001 :" + signType);
        }

        if (!(signType.toUpperCase().trim().contains("SHA1")
                || signType.toUpperCase().trim().contains("SHA256")
                || signType.toUpperCase().trim().contains("SM3"))) {
            throw new SignetException("0x12200001 :" + signType);
        }

        if (!signType.toUpperCase().trim().contains("WITH")) {
            throw new SignetException("0x12200001 :" + signType);
        }

        if (signType.toUpperCase().trim().startsWith("RSA")
                || signType.toUpperCase().trim().startsWith("SM2")) {
            String[] signTypeArray = signType.toUpperCase().trim().split("WITH");
            signType = signTypeArray[1] + "WITH" + signTypeArray[0];
        }

        try {
            String fileType = "";
            String fileTypeRandom = "";
            if (signType.toUpperCase().trim().contains("RSA")) {
                fileType = type.equalsIgnoreCase("AUTH") ? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";

                fileTypeRandom = type.equalsIgnoreCase("AUTH") ? "_RSA_AUTH_RANDOM" : "_RSA_SIGN_RANDOM";
            } else if (signType.toUpperCase().trim().contains("SM2")) {
                fileType = type.equalsIgnoreCase("AUTH") ? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";

                fileTypeRandom = type.equalsIgnoreCase("AUTH") ? "_SM2_AUTH_RANDOM" : "_SM2_SIGN_RANDOM";
            }

            String cert = UserInfoStore.getInstance(context).getUserInfo(userName, fileType);

            // Each item uses its own data and, for SM2, its own server parameters, while sharing
            // the certificate and the client secret key name.
            for(int j=0;j<signDataInfosList.size();j++) {
                SignDataInfos signInit = signDataInfosList.get(j);
                SmCryptoHelper.generatePublicKeyPoint(SmCryptoHelper.genRandom(SmCryptoHelper.ivLength));
                byte[] hashedRandom = null;
                if (random.equalsIgnoreCase("CLEAR_DATA")) {
                    SmCryptoHelper.generatePublicKeyPoint(SmCryptoHelper.genRandom(SmCryptoHelper.ivLength));

                    //生成选择明文的摘要值
                    if (signType.toUpperCase().trim().contains("RSA")) {//RSA直接使用
                        hashedRandom = SmCryptoHelper.hash(signType.toUpperCase().trim().replace("WITH", "").replace("RSA", "").trim(), Base64Util.decode(signInit.getData()));
                    } else if (signType.toUpperCase().trim().contains("SM2")) {//SM2需要公钥点生成
                        CertificateFactory cf = CertificateFactory.getInstance("X509");
                        Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(Base64Util.decode(cert)));

                        hashedRandom = SmCryptoHelper.sm3Hash(Base64Util.decode(signInit.getData()), certificate.getPublicKey());
                    }
                } else {
                    hashedRandom = Base64Util.decode(signInit.getData());
                }

                if (signType.toUpperCase().trim().contains("RSA")) {

                    byte[] certBytes = Base64Util.decode(cert);

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(certBytes));

                    PublicKey publicKey = certificate.getPublicKey();

                    byte[] randomBCE = deriveRandomBytes(context, userName, userCert, fileTypeRandom);

                    if (signType.toUpperCase().trim().contains("SHA1")) {
                        byte[] temp = new byte[20];

                        if (hashedRandom == null)
                            throw new SignetException("0x12200000", "hash calculate error");
                        System.arraycopy(hashedRandom, hashedRandom.length - 20, temp, 0, 20);

                        hashedRandom = temp;

                    } else if (signType.toUpperCase().trim().contains("SHA256")) {
                        byte[] temp = new byte[32];

                        if (hashedRandom == null)
                            throw new SignetException("0x12200000", "hash calculate error");
                        System.arraycopy(hashedRandom, hashedRandom.length - 32, temp, 0, 32);

                        hashedRandom = temp;

                    } else {
                        hashedRandom = null;
                    }

                    byte[] signatureData = SmCryptoHelper.semSign2(signType.toLowerCase().trim(), randomBCE, publicKey, hashedRandom);

                    signInit.setSignature(Base64Util.encode(signatureData));
                } else {//SM2
                    byte[] randomBCE = deriveRandomBytes(context, userName, userCert, fileTypeRandom);

                    byte[][] signParts = SmCryptoHelper.serverSemSign2(Base64Util.decode(signInit.getSignParame()),
                            randomBCE,
                            hashedRandom);

                    String signData = Base64Util.encode(signParts[0]) + ";" + Base64Util.encode(signParts[1]) + ";" + Base64Util.encode(signParts[2]);

                    signInit.setSignature(signData);
                }
            }

            return signDataInfosList;
        } catch (Exception exception) {
            throw new SignetException(exception.getMessage());
        }
    }

    /**
     * Builds the SM4 key from the SHA-1 of "password#seed" and keeps the first 16 of its 20 bytes.
     * When SEED_RANDOM is unset, string concatenation turns a null seed into the text "null".
     */
    private static void initCachedKey(Context context) throws SignetException {
        String extraRandom = ConfigUtil.getValue(context, "SEED_RANDOM");

        String deviceId = DeviceInfoUtil.getDeviceId(context);
        String userPassword = deviceId;

        if (!TextUtils.isEmpty(ConfigUtil.getValue(context, "SEED_RANDOM"))) {
            userPassword += "SIGNET_SDK2.1";
        }

        byte[] bytes = SmCryptoHelper.hash("SHA1",
                (userPassword +
                        "#" +
                        extraRandom).getBytes()
        );

        cachedKey = new byte[16];
        System.arraycopy(bytes, 0, cachedKey, 0, 16);
    }

    /**
     * Prepares enrollment parameters for one certificate policy and stores them in ids under the
     * policy id, as Base64 of JSON. RSA fills encPin with a sealed random. SM2 fills sm2Parame
     * with calculateG of a fresh 32-byte scalar and sm2PubKey with a sealed random. A sign type of
     * "AUTH" selects the auth random and anything else the sign random. Other algorithm policies
     * leave ids unchanged.
     */
    public static void fillCertParams(Context context,
                                      String userName,
                                      String userCert,
                                      String keyAlias,
                                      Map<String, String> ids,
                                      CertPolicy certPolicy) throws PkiException, SignetException {
        if (certPolicy.getAlgoPolicy().equalsIgnoreCase("RSA")) {//RSA
            CertParamRsa certParamRsa = new CertParamRsa();
            certParamRsa.setEncPin(
                    sealRandom(
                            context,
                            keyAlias,
                            certPolicy.getSignType().equalsIgnoreCase("AUTH") ? "_RSA_AUTH_RANDOM" : "_RSA_SIGN_RANDOM",
                            userName,
                            userCert));

            ids.put(certPolicy.getId(),
                    Base64Util.encode(
                            JsonUtil.toJson(certParamRsa).getBytes()));

        } else if (certPolicy.getAlgoPolicy().equalsIgnoreCase("SM2")) {// SM2
            CertParamSm2 certParamSm2 = new CertParamSm2();

            String randomField = certPolicy.getSignType().equalsIgnoreCase("AUTH") ? "_SM2_AUTH_RANDOM" : "_SM2_SIGN_RANDOM";

            // The scalar is used only for this calculateG call.
            byte[] scalar = Base64Util.decode(randomBase64String(32));
            String parame = Base64Util.encode(SmCryptoHelper.calculateG(scalar));

            certParamSm2.setSm2Parame(parame);

            certParamSm2.setSm2PubKey(sealRandom(context, keyAlias, randomField, userName, userCert));

            ids.put(certPolicy.getId(),
                    Base64Util.encode(
                            JsonUtil.toJson(certParamSm2).getBytes()));
        }
    }

    /**
     * Reads this policy's JSON parameters from p10Params and completes the signature over the
     * server's to-be-signed request. It stores the finished Base64 certificate request in
     * p10Responses under the same policy id. Here "SIGN" selects the signing random and any other
     * sign type the auth random.
     */
    public static void fillP10Responses(Context context,
                                        String userName,
                                        String userCert,
                                        Map<String, String> p10Params,
                                        CertPolicy certPolicy,
                                        Map<String, String> p10Responses) throws PkiException, SignetException {
        if (certPolicy.getAlgoPolicy().equalsIgnoreCase("RSA")) {//RSA
            RsaP10ParamBean rsaP10ParamBean = JsonUtil.fromJson(p10Params.get(certPolicy.getId()), RsaP10ParamBean.class);

            // "TEXT" makes computeSignatureBlock take the SHA-1 of the decoded request.
            String signatureData = computeSignatureBlock(context, userName,
                    certPolicy.getSignType().equalsIgnoreCase("SIGN") ? "_RSA_SIGN_RANDOM" : "_RSA_AUTH_RANDOM",
                    userCert,
                    rsaP10ParamBean.getRsaSignAlg(),
                    "TEXT",
                    rsaP10ParamBean.getRsaTBSCertReq(),
                    rsaP10ParamBean.getRsaServerSign(),
                    rsaP10ParamBean.getRsaPubKey());

            p10Responses.put(certPolicy.getId(), certRequest(rsaP10ParamBean.getRsaSignAlg(),
                    rsaP10ParamBean.getRsaTBSCertReq(),signatureData));

        } else if (certPolicy.getAlgoPolicy().equalsIgnoreCase("SM2")) {// SM2
            Sm2P10ParamBean sm2P10ParamBean = JsonUtil.fromJson(p10Params.get(certPolicy.getId()), Sm2P10ParamBean.class);

            String signatureData = computeSignatureBlock(context, userName,
                    certPolicy.getSignType().equalsIgnoreCase("SIGN") ? "_SM2_SIGN_RANDOM" : "_SM2_AUTH_RANDOM",
                    userCert, "SM2",
                    "TEXT",
                    sm2P10ParamBean.getSm2TBSCertReq(),
                    sm2P10ParamBean.getSm2ServerSign(),
                    sm2P10ParamBean.getSm2ServerPubKey());

            p10Responses.put(certPolicy.getId(), certRequest("SM2",
                    sm2P10ParamBean.getSm2TBSCertReq(), signatureData));
        }
    }

    /**
     * Reads the stored Base64 random under keyId and rebuilds the device password. It passes both
     * to digestConcat in the same order as sealRandom does. For the same random, device,
     * SEED_RANDOM setting and certificate, the result equals the value sealRandom computed before
     * encrypting.
     */
    private static byte[] deriveRandomBytes(Context context,
                                            String userName,
                                            String userCert,
                                            String keyId) throws SignetException {
        String storedRandom = UserInfoStore.getInstance(context).getUserInfo(userName, keyId);

        String deviceId = DeviceInfoUtil.getDeviceId(context);
        String userPassword = deviceId;
        if (!TextUtils.isEmpty(ConfigUtil.getValue(context, "SEED_RANDOM"))) {
            userPassword += "SIGNET_SDK2.1";
        }

        return digestConcat(keyId,
                userPassword.getBytes(),
                Base64Util.decode(storedRandom),
                userCert.getBytes());
    }

    /**
     * The input is Base64-encoded and the recipient key Base64-decoded before envelope encryption.
     * Errors are rewrapped with their message.
     */
    private static byte[] encryptBytes(String recipientKey, byte[] input) throws SignetException {
        try {
            return SmCryptoHelper.envelopEncrypt(Base64Util.encode(input), Base64Util.decode(recipientKey));
        } catch (Exception e) {
            throw new SignetException(e.getMessage());
        }
    }

    /**
     * Concatenates the three inputs in order and takes the SHA-1. Inputs of 8, 32 and 100 bytes
     * give a 140-byte buffer and a 20-byte digest. A keyId containing "RSA" returns that digest as
     * is, and any other keyId passes it through generatePublicKeyPoint.
     */
    private static byte[] digestConcat(String keyId, byte[] firstInput, byte[] secondInput, byte[] thirdInput) throws
            SignetException {
        byte[] combinedInput = new byte[firstInput.length + secondInput.length + thirdInput.length];
        System.arraycopy(firstInput, 0, combinedInput, 0, firstInput.length);
        System.arraycopy(secondInput, 0, combinedInput, firstInput.length, secondInput.length);
        System.arraycopy(thirdInput, 0, combinedInput, firstInput.length + secondInput.length, thirdInput.length);

        return keyId.contains("RSA")
                ? SmCryptoHelper.hash("SHA1", combinedInput)
                : SmCryptoHelper.generatePublicKeyPoint(
                SmCryptoHelper.hash("SHA1", combinedInput)
        );
    }

    /**
     * Reverses encrypt with the same cached key and returns "" for null or empty input. Bytes
     * become a String in the default charset, matching encrypt.
     */
    public static String decrypt(Context context, String toBeDecrypt) throws SignetException {
        if (cachedKey == null) {
            initCachedKey(context);
        }
        if (TextUtils.isEmpty(toBeDecrypt))
        return "";

        try {
            return new String(SmCryptoHelper.decryptSm4(Base64Util.decode(toBeDecrypt), cachedKey));
        } catch (Exception e) {
            throw new SignetException(e.getMessage());
        }
    }
}
