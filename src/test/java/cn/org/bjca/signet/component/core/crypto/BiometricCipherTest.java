/*
 * Runs the biometric PIN flows. Request 1302 stores the PIN encrypted under the user's
 * BiometricCipher key, and requests 1208 to 1210 show a BiometricPrompt, taking the PIN from it on
 * success or from a typed dialog after lockout or when no fingerprint is enrolled. The Prompt
 * shadow records the CryptoObject and callback so a test can report success with the activity's
 * own cipher.
 */
package cn.org.bjca.signet.component.core.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Base64;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import java.security.Security;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import standin.keystore.AndroidKeyStoreStandIn;

@Config(shadows = BiometricCipherTest.Prompt.class)
public class BiometricCipherTest extends HostTestBase {

    // ShadowBiometricPrompt drops the CryptoObject and succeeds without one, so success is delivered from here.
    @Implements(BiometricPrompt.class)
    public static class Prompt extends ShadowBiometricPrompt {
        /**
         * Static and overwritten on every authenticate call, so they hold the latest prompt's
         * crypto object and callback.
         */
        static BiometricPrompt.CryptoObject crypto;
        static BiometricPrompt.AuthenticationCallback callback;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal s, Executor e, BiometricPrompt.AuthenticationCallback a) {
            crypto = c;
            callback = a;
            // Calling through lets ShadowBiometricPrompt track the session that getCurrentPrompt,
            // cancelCurrentSession and authenticateCurrentSessionWithError act on.
            super.authenticate(c, s, e, a);
        }
    }

    private static String bind() throws Exception {
        String id = registerWithCerts("AC-1001");
        // Binds PIN 135790 for a freshly registered user; a successful finger must later return
        // this value.
        assertOk(run(1302, "MSSP_ID", id, "PIN", "135790"));
        return id;
    }

    private static SignetCoreApiActivity prompt(int code, String... extras) {
        ((ShadowFingerprintManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class))).setHasEnrolledFingerprints(true);
        SignetCoreApiActivity activity = launch(code, extras);
        idleUntil(() -> activity.isFinishing() || ShadowBiometricPrompt.getCurrentPrompt() != null);
        return activity;
    }

    private static String typePin(SignetCoreApiActivity activity) {
        // 246801 differs from the bound PIN, so the returned pin shows that it came from the
        // dialog.
        answer(activity, "246801");
        return assertOk(await(activity)).get("pin").getAsString();
    }

    @Test
    public void bindStoresPinEncryptedUnderUserKeyOrFinishesWithFailure() throws Exception {
        String id = bind();
        UserInfoStore store = UserInfoStore.getInstance(RuntimeEnvironment.getApplication());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The IV and ciphertext are read as Base64 from _FINGER_IV and _FINGER_ENC_RESULT, and
        // decrypting them with the user's key shows the stored value is the bound PIN.
        cipher.init(Cipher.DECRYPT_MODE, BiometricCipher.getOrCreateKey(id), new IvParameterSpec(Base64.decode(store.getUserInfo(id, "_FINGER_IV"), Base64.NO_WRAP)));
        assertEquals("135790", new String(cipher.doFinal(Base64.decode(store.getUserInfo(id, "_FINGER_ENC_RESULT"), Base64.NO_WRAP))));

        // Without the keystore provider the bind fails; the provider is installed again before the
        // assertions, so a failed assertion cannot leave it missing.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        Outcome outcome = run(1302, "MSSP_ID", id, "PIN", "135790");
        AndroidKeyStoreStandIn.install();
        assertError(outcome, "");
        assertTrue(outcome.errMsg, outcome.errMsg.contains(AndroidKeyStoreStandIn.NAME));
    }

    @Test
    public void challengeSignTakesPinFromFinger() throws Exception {
        SignetCoreApiActivity activity = prompt(1208, "MSSP_ID", bind());
        // Success is reported with the captured CryptoObject, so the activity decrypts the stored
        // PIN with its own cipher.
        Prompt.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(Prompt.crypto, 2));
        assertEquals("135790", assertOk(await(activity)).get("pin").getAsString());
    }

    @Test
    public void noFingerOrLockOutFallsBackToPinAndCancelOrErrorFinish() throws Exception {
        String id = bind();
        assertEquals("246801", typePin(launch(1208, "MSSP_ID", id)));

        SignetCoreApiActivity activity = prompt(1209, "MSSP_ID", id, "SIGN_DATA_GROUP_ID", "G-RSA-1");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "locked out");
        assertEquals("246801", typePin(activity));

        activity = prompt(1210, "MSSP_ID", id, "SIGN_DATA_GROUP_IDS", "G-RSA-1,G-RSA-HASH");
        // A cancelled prompt finishes with 0x11000001 instead of falling back to the dialog.
        ShadowBiometricPrompt.cancelCurrentSession();
        assertError(await(activity), "0x11000001");

        // Once the user's key is deleted, the request finishes with error 0x12200000.
        BiometricCipher.deleteKey(id);
        assertError(await(prompt(1209, "MSSP_ID", id, "SIGN_DATA_GROUP_ID", "G-RSA-1")), "0x12200000");
    }
}
