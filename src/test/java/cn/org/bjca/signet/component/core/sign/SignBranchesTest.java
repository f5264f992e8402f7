/*
 * Covers the branches of signing requests 1208, 1209 and 1210, and of SignHelper. An unknown user
 * ends all three requests at login with the same code and message. A user registered from AC-1004
 * gets a message ending in a formatted time. The PIN policy decides three things: whether a
 * confirm dialog takes the place of a typed PIN, whether a supplied PIN is refused, and whether
 * 1208 runs at all. SignHelper must reject unsupported algorithm names, and must hash clear data
 * so that the result equals signing the precomputed hash.
 */
package cn.org.bjca.signet.component.core.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignInitResponse.BatchUserSignDataGroupInitListBean.SignDataDetailBean;
import cn.org.bjca.signet.component.core.crypto.Base64Util;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.SignHelper;
import cn.org.bjca.signet.component.core.crypto.SmCryptoHelper;
import cn.org.bjca.signet.component.core.crypto.TimeFormatUtil;
import cn.org.bjca.signet.component.core.db.UserInfoStore;
import cn.org.bjca.signet.component.core.exception.SignetException;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.List;

public class SignBranchesTest extends HostTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reads one column of the user as UserInfoStore decodes it.
     */
    private String field(String id, String name) {
        return UserInfoStore.getInstance(ctx).getUserInfo(id, name);
    }

    /**
     * Launches the request, waits for its dialog, presses the given button, and returns how the
     * request ended.
     */
    private static Outcome decide(int code, int which, String... extras) {
        SignetCoreApiActivity activity = launch(code, extras);
        press(awaitDialog(activity), which);
        return await(activity);
    }

    @Test
    public void refusedLoginAndLockedKeyEndEachJob() throws Exception {
        // U-9999 is unknown, so every request stops at login with 0x80002001 whatever signing
        // extras are passed.
        for (int code : new int[]{1208, 1209, 1210}) {
            Outcome o = run(code, "MSSP_ID", "U-9999", "PIN", "1", "SIGN_DATA_GROUP_ID", "G-RSA-1", "SIGN_DATA_GROUP_IDS", "G-RSA-1");
            assertError(o, "0x80002001");
            assertEquals("用户不存在", o.errMsg);
        }
        String id = registerWithCerts("AC-1004");
        // Expected suffix is a space plus the formatted fixed timestamp. 1208 reports it with an
        // empty code; 1209 and 1210 use 0x12200000 and append the retry text.
        String time = " " + TimeFormatUtil.format("1735689600000");
        for (int code : new int[]{1208, 1209, 1210}) {
            Outcome o = run(code, "MSSP_ID", id, "PIN", "1", "SIGN_DATA_GROUP_ID", "G-RSA-1", "SIGN_DATA_GROUP_IDS", "G-RSA-1");
            assertError(o, code == 1208 ? "" : "0x12200000");
            assertTrue(o.errMsg, o.errMsg.endsWith(code == 1208 ? time : time + "后重试"));
        }
    }

    @Test
    public void pinPolicyBranches() throws Exception {
        String id = registerWithCerts("AC-1001");
        String[] sm2 = {"MSSP_ID", id, "SIGN_DATA_GROUP_ID", "G-SM2-1", "SIGN_DATA_GROUP_IDS", "G-SM2-1"};
        // Approving the dialog signs the SM2 group without any PIN. No pin comes back, and the
        // cert is the stored SM2 signing cert.
        JsonObject r = assertOk(decide(1209, AlertDialog.BUTTON_POSITIVE, sm2));
        assertFalse(r.has("pin"));
        assertEquals(field(id, "_SM2_SIGN_CERT"), r.get("cert").getAsString());
        SignDataInfos job = JsonUtil.fromJson(r.getAsJsonArray("signDataInfos").get(0).toString(), SignDataInfos.class);
        String signature = job.getSignature();
        // Re-signing the returned job with the stored _RANDOM_PIN must reproduce the signature the
        // request produced.
        SignHelper.signDataList(ctx, List.of(job), "SM3WithSM2", "SIGN", "CLEAR_DATA", id, field(id, "_RANDOM_PIN"));
        assertEquals(job.getSignature(), signature);
        // Declining the dialog ends the request with 0x11000001, while 1210 with the same group
        // succeeds when approved.
        assertError(decide(1209, AlertDialog.BUTTON_NEGATIVE, sm2), "0x11000001");
        assertOk(decide(1210, AlertDialog.BUTTON_POSITIVE, sm2));
        // Without a PIN, the RSA group under 1209 also waits on a dialog, and declining it gives
        // the same 0x11000001.
        assertError(decide(1209, AlertDialog.BUTTON_NEGATIVE, "MSSP_ID", id, "SIGN_DATA_GROUP_ID", "G-RSA-1"), "0x11000001");
        // Supplying a PIN for the SM2-only group is refused with 0x12200001 by both group
        // requests.
        for (int code : new int[]{1209, 1210}) {
            assertError(run(code, "MSSP_ID", id, "SIGN_DATA_GROUP_ID", "G-SM2-1", "SIGN_DATA_GROUP_IDS", "G-SM2-1", "PIN", "1"), "0x12200001");
        }
        // A batch mixing the SM2 group with the RSA group accepts the typed PIN and succeeds.
        assertOk(run(1210, "MSSP_ID", id, "SIGN_DATA_GROUP_IDS", "G-SM2-1,G-RSA-1", "PIN", "1"));
        // 1208 with a PIN succeeds and echoes that PIN back.
        assertEquals("1", assertOk(run(1208, "MSSP_ID", id, "PIN", "1")).get("pin").getAsString());
        // After APP_POLICY is rewritten so the SM2 cert policy uses NO_PIN, 1208 is refused
        // outright with an empty code and a fixed message.
        ConfigUtil.setValue(ctx, "APP_POLICY", "{\"certPolicys\":[{\"algoPolicy\":\"SM2\",\"signType\":\"SIGN\",\"certGenType\":\"COORDINATION\",\"usePINPolicy\":\"NO_PIN\"}]}");
        Outcome o = run(1208, "MSSP_ID", id, "PIN", "1");
        assertError(o, "");
        assertEquals("\u6682\u4e0d\u652f\u6301\u6b64\u529f\u80fd", o.errMsg);
    }

    @Test
    public void signHelperChecksTypeAndHashesClearDataOnly() throws Exception {
        String id = registerWithCerts("AC-1001");
        SignDataDetailBean detail = JsonUtil.fromJson("{\"data\":\"YWJj\",\"signParame\":\"AA==\"}", SignDataDetailBean.class);
        // Each unsupported name must be rejected by both the single and the list form of
        // SignHelper, with a message starting 0x12200001.
        for (String bad : new String[]{"SHA256WithDSA", "MD5WithRSA", "SHA256RSA"}) {
            for (ThrowingRunnable call : new ThrowingRunnable[]{() -> SignHelper.signData(ctx, detail, bad, "SIGN", "HASH", id, "1"),
                    () -> SignHelper.signDataList(ctx, List.of(new SignDataInfos()), bad, "SIGN", "HASH", id, "1")}) {
                assertTrue(assertThrows(SignetException.class, call).getMessage().startsWith("0x12200001"));
            }
        }
        byte[] abc = "abc".getBytes();
        // In CLEAR_DATA mode the data is hashed with SHA-256 first, so the signature equals
        // signing that hash in HASH mode. Signing with PIN 2 instead of 1 must change the
        // signature.
        String rsa = SignHelper.signData(ctx, detail, "SHA256WithRSA", "SIGN", "CLEAR_DATA", id, "1");
        assertEquals(rsa, sign(id, "SHA256WithRSA", SmCryptoHelper.hash("SHA256", abc)));
        assertNotEquals(rsa, SignHelper.signData(ctx, detail, "SHA256WithRSA", "SIGN", "CLEAR_DATA", id, "2"));
        // For SM3WithSM2, the expected hash is SmCryptoHelper.sm3Hash over the bytes and the
        // public key of the stored SM2 cert.
        String sm2 = SignHelper.signData(ctx, detail, "SM3WithSM2", "SIGN", "CLEAR_DATA", id, "1");
        PublicKey pub = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64Util.decode(field(id, "_SM2_SIGN_CERT")))).getPublicKey();
        assertEquals(sm2, sign(id, "SM3WithSM2", SmCryptoHelper.sm3Hash(abc, pub)));
    }

    /**
     * Signs a hash that is already computed. The hash is Base64-encoded into a fresh job,
     * signDataList signs it in HASH mode with PIN 1, and the job's signature is returned.
     */
    private String sign(String id, String type, byte[] hash) throws Exception {
        SignDataInfos job = JsonUtil.fromJson("{\"signParame\":\"AA==\"}", SignDataInfos.class);
        job.setData(Base64Util.encode(hash));
        return SignHelper.signDataList(ctx, List.of(job), type, "SIGN", "HASH", id, "1").get(0).getSignature();
    }
}
