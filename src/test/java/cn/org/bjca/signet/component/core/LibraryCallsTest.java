/*
 * Calls UserInfoStore, SignHelper and SmCryptoHelper directly rather than through the activity,
 * and recomputes each expected value with Bouncy Castle. This pins down the formulas: which
 * certificates a policy requires, the device-and-seed key behind SignHelper.encrypt, how hashed
 * randoms are sealed into certificate parameters, how server and client signature parts form a
 * PKCS#10 request, chain checks against a given root, and hash and ciphertext lengths. The helpers
 * sha1, keys, policy, hashed, point and open rebuild on the test side the values the library must
 * produce.
 */
package cn.org.bjca.signet.component.core;

import static cn.org.bjca.signet.component.core.crypto.Base64Util.decode;
import static cn.org.bjca.signet.component.core.crypto.Base64Util.encode;
import static org.junit.Assert.*;

import android.content.Context;

import cn.org.bjca.signet.component.core.bean.params.CertPolicy;
import cn.org.bjca.signet.component.core.config.AppConfigLoader;
import cn.org.bjca.signet.component.core.crypto.*;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import com.google.gson.JsonObject;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.*;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.CollectionStore;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class LibraryCallsTest extends HostTestBase {

    private static final Provider BC = new BouncyCastleProvider();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void completeUsersHaveEveryCertThePolicyRequires() throws Exception {
        // The %s slot puts extra policies ahead of a fixed X policy. A's certificates meet the RSA
        // SIGN and SM2 AUTH rules, while B holds an SM2 SIGN certificate instead of SM2 AUTH and
        // is left out. Neither user has an X certificate, yet A still counts, so the X policy adds
        // no requirement.
        String policy = "{certPolicys:[%s{algoPolicy:X,signType:SIGN}]}";
        ConfigUtil.setValue(ctx, "APP_POLICY", String.format(policy, "{algoPolicy:RSA,signType:SIGN},{algoPolicy:SM2,signType:AUTH},"));
        UserInfoStore store = UserInfoStore.getInstance(ctx);
        for (String id : new String[]{"A", "B"}) {
            store.addUser(id);
            store.updateUserInfo(id, "_USER_NAME", "n" + id);
            store.updateUserInfo(id, "_RSA_SIGN_CERT", "c");
        }
        store.updateUserInfo("A", "_SM2_AUTH_CERT", "c");
        store.updateUserInfo("B", "_SM2_SIGN_CERT", "c");
        assertEquals(Map.of("A", "nA"), store.getCompleteUsers(ctx));
        assertTrue(store.isUserComplete("A"));
        assertFalse(store.isUserComplete("B"));

        // With only the X policy left, both users count as complete.
        ConfigUtil.setValue(ctx, "APP_POLICY", String.format(policy, ""));
        assertEquals(Map.of("A", "nA", "B", "nB"), store.getCompleteUsers(ctx));
        assertTrue(store.isUserComplete("B"));
        store.deleteUser("A");
        assertEquals(Map.of("B", "nB"), store.getCompleteUsers(ctx));
        // The fields of a deleted user read back as an empty string.
        assertEquals("", store.getUserInfo("A", "_USER_NAME"));
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        return MessageDigest.getInstance("SHA1", BC).digest(Arrays.concatenate(parts));
    }

    private static KeyPair keys(boolean rsa) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC", BC);
        if (rsa) g.initialize(1024); else g.initialize(new ECGenParameterSpec("sm2p256v1"));
        return g.generateKeyPair();
    }

    private static CertPolicy policy(String algo) {
        // The id and the algorithm are the same value, so fillCertParams and fillP10Responses key
        // their map entries by RSA or SM2.
        return JsonUtil.fromJson("{id:" + algo + ",algoPolicy:" + algo + ",signType:SIGN}", CertPolicy.class);
    }

    @Test
    public void encryptRoundTripsUnderTheKeyOfDeviceAndSeed() throws Exception {
        ConfigUtil.setValue(ctx, "SEED_RANDOM", "seed");
        String enc = SignHelper.encrypt(ctx, "secret");
        // The key is the first 16 bytes of SHA-1 over the device id, a fixed suffix and the
        // SEED_RANDOM value, and the ciphertext is SM4 in Base64.
        byte[] key = Arrays.copyOf(sha1((DeviceInfoUtil.getDeviceId(ctx) + "SIGNET_SDK2.1#seed").getBytes()), 16);
        assertEquals("secret", new String(SmCryptoHelper.decryptSm4(decode(enc), key)));
        assertEquals("secret", SignHelper.decrypt(ctx, enc));
        assertEquals("", SignHelper.encrypt(ctx, ""));
        assertEquals("", SignHelper.decrypt(ctx, ""));
    }

    @Test
    public void certParamsSealTheHashedRandomToTheGivenKey() throws Exception {
        KeyPair kp = keys(false);
        // fillCertParams appends to these static lists, so they are cleared first; index 0 then
        // holds the RSA call's random and index 1 the SM2 call's.
        AppConfigLoader.randomTypeList.clear();
        AppConfigLoader.randomKeyList.clear();
        Map<String, String> ids = new HashMap<>();
        String key = encode(kp.getPublic().getEncoded());
        SignHelper.fillCertParams(ctx, "U", "CERT", key, ids, policy("RSA"));
        SignHelper.fillCertParams(ctx, "U", "CERT", key, ids, policy("SM2"));
        assertEquals(List.of("_RSA_SIGN_RANDOM", "_SM2_SIGN_RANDOM"), AppConfigLoader.randomTypeList);
        JsonObject rsa = JsonUtil.fromJson(new String(decode(ids.get("RSA"))), JsonObject.class);
        JsonObject sm2 = JsonUtil.fromJson(new String(decode(ids.get("SM2"))), JsonObject.class);
        assertArrayEquals(hashed(0), open(kp, rsa.get("encPin").getAsString()));
        // The SM2 entry holds G times the hashed random, whose 65-byte encoding is read as a
        // scalar and multiplied by G once more; sm2Parame must be a 65-byte point.
        assertArrayEquals(point(point(hashed(1))), open(kp, sm2.get("sm2PubKey").getAsString()));
        assertEquals(65, decode(sm2.get("sm2Parame").getAsString()).length);
    }

    private byte[] hashed(int i) throws Exception {
        // SHA-1 over the device id, the i-th recorded random and the CERT argument that was passed
        // to fillCertParams.
        return sha1(DeviceInfoUtil.getDeviceId(ctx).getBytes(), decode(AppConfigLoader.randomKeyList.get(i)), "CERT".getBytes());
    }

    private static byte[] point(byte[] k) {
        // The bytes are read as an unsigned scalar, and the result is the uncompressed encoding:
        // 0x04, then 32-byte x and 32-byte y, 65 bytes in all.
        return GMNamedCurves.getByName("sm2p256v1").getG().multiply(new BigInteger(1, k)).normalize().getEncoded(false);
    }

    private static byte[] open(KeyPair kp, String envelope) throws Exception {
        // The envelope is a DER sequence of three octet strings: the SM4 key encrypted with SM2 in
        // C1C3C2 order, the IV, and the SM4-CBC ciphertext, whose plaintext is Base64 text.
        ASN1Sequence seq = ASN1Sequence.getInstance(decode(envelope));
        byte[][] p = new byte[3][];
        for (int i = 0; i < 3; i++) p[i] = ASN1OctetString.getInstance(seq.getObjectAt(i)).getOctets();
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, ECUtil.generatePrivateKeyParameter(kp.getPrivate()));
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS5Padding", BC);
        sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sm2.processBlock(p[0], 0, p[0].length), "SM4"), new IvParameterSpec(p[1]));
        return decode(new String(sm4.doFinal(p[2])));
    }

    @Test
    public void p10ResponsesCombineTheServersSignatureWithTheStoredRandom() throws Exception {
        Map<String, String> params = new HashMap<>(), out = new HashMap<>();
        UserInfoStore store = UserInfoStore.getInstance(ctx);
        store.addUser("U");
        for (String algo : new String[]{"RSA", "SM2"}) {
            boolean rsa = algo.equals("RSA");
            KeyPair kp = keys(rsa);
            // random is the client's stored secret, and a, b and c are arbitrary server parts that
            // only the SM2 case uses.
            byte[] pub = kp.getPublic().getEncoded(), random = new byte[32], a = new byte[32], b = new byte[32], c = new byte[32];
            for (byte[] bytes : new byte[][]{random, a, b, c}) new SecureRandom().nextBytes(bytes);
            store.updateUserInfo("U", "_" + algo + "_SIGN_RANDOM", encode(random));
            // The client's share is built the same way hashed builds its value: SHA-1 over the
            // device id, the stored random and CERT.
            byte[] share = sha1(DeviceInfoUtil.getDeviceId(ctx).getBytes(), random, "CERT".getBytes());
            byte[] tbs = new CertificationRequestInfo(new X500Name("CN=u"), SubjectPublicKeyInfo.getInstance(pub), new DERSet()).getEncoded();
            // For RSA, the key's full SHA1withRSA signature is both the input to rsaServerPart and
            // the signature the finished request must carry.
            byte[] keySigned = rsa ? sha1WithRsa(kp.getPrivate(), tbs) : null;
            params.put(algo, String.format(rsa ? "{rsaSignAlg:SHA1withRSA,rsaTBSCertReq:'%s',rsaServerSign:'%s',rsaPubKey:'%s'}"
                    : "{sm2TBSCertReq:'%s',sm2ServerSign:'%s',sm2ServerPubKey:'%s'}", encode(tbs),
                    rsa ? encode(rsaServerPart((RSAPrivateCrtKey) kp.getPrivate(), keySigned, share)) : encode(a) + ";" + encode(b) + ";" + encode(c), encode(pub)));
            SignHelper.fillP10Responses(ctx, "U", "CERT", params, policy(algo), out);
            PKCS10CertificationRequest req = new PKCS10CertificationRequest(decode(out.get(algo)));
            // The request must wrap the given info unchanged, under identifier 1.3.14.3.2.29 for
            // RSA or SmCryptoHelper.SM2_OID for SM2.
            assertArrayEquals(tbs, req.toASN1Structure().getCertificationRequestInfo().getEncoded());
            assertEquals(rsa ? "1.3.14.3.2.29" : SmCryptoHelper.SM2_OID, req.getSignatureAlgorithm().getAlgorithm().getId());
            if (rsa) {
                // the client's part over the stored random completes the key's own signature
                assertArrayEquals(keySigned, req.getSignature());
            } else {
                // r is the server's first part, s = share * (second + third) - r, over the decoded parts
                BigInteger n = GMNamedCurves.getByName("sm2p256v1").getN(), r = new BigInteger(1, a).mod(n);
                // The client's factor is not share itself but the integer read from the 65-byte
                // encoding of G times share, as point(share) gives it.
                ASN1Sequence rs = ASN1Sequence.getInstance(req.getSignature());
                assertEquals(r, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue());
                assertEquals(new BigInteger(1, point(share)).multiply(new BigInteger(1, b).add(new BigInteger(1, c))).subtract(r).mod(n),
                        ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
            }
        }
    }

    private static byte[] sha1WithRsa(PrivateKey key, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA", BC);
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    /** The server's part of the key's signature EM^d for the client's share t: EM^(d - t) mod n. */
    private static byte[] rsaServerPart(RSAPrivateCrtKey k, byte[] signature, byte[] t) {
        // Reducing d - t modulo phi = (p-1)(q-1) keeps the exponent non-negative when t exceeds d.
        // For example, with p=3 and q=11: n=33, phi=20, d=7 and t=9 give exponent 18, and EM^18
        // times EM^9 is EM^27, which equals EM^7 mod 33.
        BigInteger n = k.getModulus(), phi = k.getPrimeP().subtract(BigInteger.ONE).multiply(k.getPrimeQ().subtract(BigInteger.ONE));
        BigInteger em = new BigInteger(1, signature).modPow(k.getPublicExponent(), n);
        // toByteArray is signed, so the result may start with an extra zero byte.
        return em.modPow(k.getPrivateExponent().subtract(new BigInteger(1, t)).mod(phi), n).toByteArray();
    }

    private static X509CertificateHolder cert(String subject, KeyPair subjectKeys, KeyPair caKeys) throws Exception {
        // The issuer is always CN=ca and the serial is always 1, so only the signing key tells the
        // two CA certificates apart.
        return new JcaX509v3CertificateBuilder(new X500Name("CN=ca"), BigInteger.ONE, new Date(0), new Date(4102444800000L),
                new X500Name(subject), subjectKeys.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKeys.getPrivate()));
    }

    @Test
    public void certChainIsTrustedOnlyFromItsIssuer() throws Exception {
        KeyPair ca = keys(false), other = keys(false);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new CollectionStore<>(List.of(cert("CN=leaf", keys(false), ca))));
        byte[] p7b = gen.generate(new CMSAbsentContent()).getEncoded();
        // Both roots are named CN=ca, and only the one built on ca's key verifies the leaf, so
        // verification depends on the key and not only the issuer name.
        assertTrue(SmCryptoHelper.verifyCertChain(p7b, encode(cert("CN=ca", ca, ca).getEncoded())));
        assertFalse(SmCryptoHelper.verifyCertChain(p7b, encode(cert("CN=ca", other, other).getEncoded())));
    }

    @Test
    public void hashesAndOtpPayloadAreWhatTheCodeBuilds() throws Exception {
        byte[] text = "text".getBytes();
        for (String algo : new String[]{"SHA1", "SHA256", "SM3"}) {
            assertArrayEquals(MessageDigest.getInstance(algo, BC).digest(text), SmCryptoHelper.hash(algo.toLowerCase(), text));
        }
        // 65 + 32 + 32 bytes fits an SM2 ciphertext of a 32-byte digest: a 65-byte point, a
        // 32-byte check value and a body as long as the input.
        assertEquals(65 + 32 + 32, decode(SmCryptoHelper.hashAndEncrypt("text")).length);
        byte[] otp = "123456".getBytes(), origin = "123456789012".getBytes();
        // The OTP key is the first 16 bytes of SHA-1 over the OTP, and the payload is SHA-1 of the
        // origin followed by the origin, 20 + 12 = 32 bytes here.
        byte[] key = Arrays.copyOf(sha1(otp), 16), payload = Arrays.concatenate(sha1(origin), origin);
        byte[] sm4 = SmCryptoHelper.encryptSm4(payload, key);
        assertArrayEquals(payload, SmCryptoHelper.decryptSm4(sm4, key));
        // Only the length is checked, 65 + 32 bytes of SM2 overhead plus the SM4 ciphertext
        // length, because SM2 encryption is randomized.
        assertEquals(65 + 32 + sm4.length, SmCryptoHelper.encryptWithOtp(otp, origin).length);
    }
}
