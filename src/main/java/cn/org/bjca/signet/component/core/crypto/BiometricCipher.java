/*
 * Keeps a per-alias AES key in the Android Keystore and, after a fingerprint check, uses it to
 * decrypt a Base64 ciphertext stored for that alias into a string. getOrCreateKey and deleteKey
 * manage the key under a prefixed alias. authenticateWithFingerprint loads that key and builds an
 * AES/CBC/PKCS7 decrypt cipher from the stored IV. It then hands the cipher and ciphertext to
 * showBiometricPrompt on Android P and above, or to showFingerprintDialog below that. Both pass
 * the cipher to the sensor as a crypto object and call doFinal only on success, reporting through
 * the FingerprintCallback's onSuccess, onError, onCancel or onUnavailable.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import cn.org.bjca.signet.component.core.callback.FingerprintCallback;
import cn.org.bjca.signet.component.core.dialog.FingerprintDialog;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Decrypts stored values with an Android Keystore AES key after fingerprint authentication.
 */
public class BiometricCipher {


    /**
     * Returns the AES key for the alias, generating and storing one in the Android Keystore on
     * first use so later calls return the same key.
     */
    public static SecretKey getOrCreateKey(String alias) throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        // The prefixed alias is the real keystore entry name; authenticateWithFingerprint and
        // deleteKey build the same prefix, so all three must change together.
        alias = "mytestkey" + alias;

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, here with no parameter, before any entry can be
        // read.
        keyStore.load(null);

        // getKey yields null when no entry exists, which is the only case that generates a new
        // key.
        SecretKey secretKey = (SecretKey) keyStore.getKey(alias, null);
        if (secretKey == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The spec limits the key to CBC with PKCS7 padding, so any Cipher initialised with it
            // must use exactly that transformation, as authenticateWithFingerprint does.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setUserAuthenticationRequired(false)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
            // Generating through the AndroidKeyStore provider also stores the key under the alias,
            // so the next getKey call finds it instead of creating another.
            return keyGenerator.generateKey();
        } else
            return secretKey;


    }

    /**
     * Reads the Base64 ciphertext and IV stored for the alias under "_FINGER_ENC_RESULT" and
     * "_FINGER_IV", prepares a decrypt cipher and starts the platform-appropriate fingerprint UI;
     * the decrypted string arrives later through the callback.
     */
    public static void authenticateWithFingerprint(Context context, String alias, FingerprintCallback callback) {
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // onUnavailable is reported only when a FingerprintManager exists and has no enrolled
        // fingerprints; a null manager falls through to the prompt path.
        if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
            callback.onUnavailable();
            return;
        }
        UserInfoStore userInfoStore = UserInfoStore.getInstance(context);
        SecretKey secretKey;
        Cipher cipher;
        // The ciphertext is decoded with NO_WRAP, so the stored value must be Base64 without line
        // breaks; this read sits outside the try block.
        byte[] encResult = Base64.decode(userInfoStore.getUserInfo(alias, "_FINGER_ENC_RESULT"), Base64.NO_WRAP);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Uses the same prefix as getOrCreateKey; the key must have been created under this
            // alias earlier.
            secretKey = (SecretKey) keyStore.getKey("mytestkey" + alias, null);
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/" +
                            KeyProperties.BLOCK_MODE_CBC + "/" +
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The IV must be the one produced when the ciphertext was encrypted, because CBC
            // decryption with another IV corrupts the first block.
            byte[] iv = Base64.decode(userInfoStore.getUserInfo(alias, "_FINGER_IV"), Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

        } catch (Exception e) {
            // Any failure in loading the keystore, the key or the IV, or in building or
            // initialising the cipher, ends here with onError and no prompt is shown.
            e.printStackTrace();
            callback.onError(e.getMessage());
            return;
        }


        // API 28 (P) and above use BiometricPrompt; older devices use FingerprintManager with a
        // custom dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            showBiometricPrompt(context, encResult, cipher, callback);
        } else {
            showFingerprintDialog(context, encResult, cipher, callback);
        }
    }

    /**
     * Shows the system BiometricPrompt bound to the cipher; callbacks run on the context's main
     * executor, and the cipher is unlocked for doFinal only after a successful match.
     */
    public static void showBiometricPrompt(Context context, byte[] encResult, Cipher cipher, FingerprintCallback callback) {
        Executor executor = context.getMainExecutor();
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context);
        builder.setTitle("\u9a8c\u8bc1\u6307\u7eb9");
        builder.setDescription("\u4f7f\u7528\u6307\u7eb9\u6765\u9a8c\u8bc1\u8eab\u4efd");
        // The negative button reports onCancel; it fires independently of onAuthenticationError.
        builder.setNegativeButton("\u53d6\u6d88", executor, (dialog, which) -> {
            callback.onCancel();
        });

        BiometricPrompt biometricPrompt = builder.build();
        try {

            biometricPrompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // Only BIOMETRIC_ERROR_LOCKOUT maps to onUnavailable; every other
                            // error code, including user cancellation, is reported as onCancel.
                            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT)
                                callback.onUnavailable();
                            else
                                callback.onCancel();
                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            // Help hints are recoverable, so they are only shown as a toast and
                            // authentication keeps running.
                            Toast.makeText(context, helpString, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            Cipher cipher;
                            byte[] rs;
                            try {
                                // The cipher is taken back from the result because that is the
                                // instance the system authorised for use.
                                cipher = result.getCryptoObject().getCipher();
                                rs = cipher.doFinal(encResult);
                                // The plaintext bytes are turned into a string with the platform
                                // default charset and passed on as the OTP.
                                String otp = new String(rs);
                                callback.onSuccess(otp);

                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError(e.getMessage());
                            }
                        }

                        // A non-matching finger is left to the system prompt, which keeps
                        // listening; nothing is reported to the callback.
                        @Override
                        public void onAuthenticationFailed() {
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while starting authentication are reported as onError.
            e.printStackTrace();
            callback.onError(e.getMessage());
        }
    }


    /**
     * Pre-P path: shows a custom FingerprintDialog and listens through FingerprintManager with the
     * cipher as crypto object, updating the dialog on failed attempts and closing it on error or
     * success.
     */
    public static void showFingerprintDialog(Context context, byte[] encResult, Cipher cipher, FingerprintCallback callback) {
        FingerprintDialog dialog = new FingerprintDialog(context);
        try {

            CancellationSignal cancellationSignal = new CancellationSignal();
            // Dismissing the dialog for any reason cancels the signal, which stops the sensor; the
            // listener is set before show so no dismissal is missed.
            dialog.setOnDismissListener(dismissed -> cancellationSignal.cancel());
            dialog.show();
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // Flags are 0 and the handler is null; the callbacks below all report through the same
            // FingerprintCallback.
            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0
                    , new FingerprintManager.AuthenticationCallback() {

                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                            // The dialog is closed before the callback so the UI matches the
                            // reported outcome; FINGERPRINT_ERROR_LOCKOUT maps to onUnavailable
                            // and every other error maps to onCancel.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
                                callback.onUnavailable();
                            else
                                callback.onCancel();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // A failed match only updates the dialog; the manager keeps listening,
                            // so the user can retry without a new call.
                            dialog.setTitleText("\u9a8c\u8bc1\u5931\u8d25");
                            dialog.setMessageText("\u9a8c\u8bc1\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                            dialog.showFailure();
                        }   //  当指纹验证失败时会回调这个方法


                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            Toast.makeText(context, helpString, Toast.LENGTH_SHORT).show();
                        }   //  当指纹管理器发生了一个可恢复的错误时会回调这个方法.

                        @Override
                        public void onAuthenticationSucceeded(
                                FingerprintManager.AuthenticationResult result) {
                            // Dismissing here also fires the dismiss listener, which cancels the
                            // signal after authentication has already finished.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Cipher cipher;
                            byte[] rs;
                            try {
                                cipher = result.getCryptoObject().getCipher();
                                rs = cipher.doFinal(encResult);
                                String otp = new String(rs);
                                callback.onSuccess(otp);

                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError(e.getMessage());
                            }
                        }
                    }, null);


        } catch (Exception e) {
            // If starting authentication throws, the already shown dialog is closed before onError
            // so it is not left on screen.
            e.printStackTrace();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            callback.onError(e.getMessage());
        }
    }

    /**
     * Deletes the keystore entry under the same prefixed alias; afterwards getOrCreateKey creates
     * a new key, and ciphertexts made with the old key can no longer be decrypted.
     */
    public static void deleteKey(String alias) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        alias = "mytestkey" + alias;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(alias);
    }

}
