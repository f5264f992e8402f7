/*
 * Gives each Robolectric test a fresh host. Before every test it installs AndroidKeyStoreStandIn,
 * clears cached static state and starts StandInServer from config, and afterwards it stops that
 * server and any server fakeServer made. Tests start SignetCoreApiActivity with launch or run,
 * which pass extras in the intent, then pump the main looper through idleUntil until the activity
 * finishes or shows a dialog. Dialogs are answered with answer, answerShown or press, the finished
 * result is wrapped in Outcome, and assertOk or assertError checks it. The static seen field links
 * launch to nextDialog, so a dialog already on screen is not returned twice.
 */
package cn.org.bjca.signet.component.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.config.AppConfigLoader;
import cn.org.bjca.signet.component.core.crypto.Base64Util;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.SignHelper;
import cn.org.bjca.signet.component.core.db.UserInfoDbHelper;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import standin.keystore.AndroidKeyStoreStandIn;
import standin.server.StandInServer;

/**
 * The host's part: the stand-in server, the keystore stand-in, and launching SignetCoreApiActivity
 * with extras, answering its dialogs and reading its result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Started in startHost for every test and stopped in stopHost; fakeServer stops it early to
     * take over its port.
     */
    protected StandInServer server;
    /**
     * Set only by fakeServer, so stopHost skips it while it is null.
     */
    private HttpServer fake;

    /** The activity's outcome: RESULT_OK with its JSON, or the error code and message. */
    public static class Outcome {
        public final int resultCode;
        public final String result;
        public final String errCode;
        public final String errMsg;

        /**
         * A null result intent leaves result, errCode and errMsg all null.
         */
        Outcome(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.result = data == null ? null : data.getStringExtra("RESULT");
            this.errCode = data == null ? null : data.getStringExtra("ERR_CODE");
            this.errMsg = data == null ? null : data.getStringExtra("ERR_MSG");
        }

        public JsonObject json() {
            return JsonUtil.fromJson(result, JsonObject.class);
        }

        @Override
        public String toString() {
            // Used as the assertion message, so a failed check shows the JSON on success or the
            // code and message on error.
            return resultCode == Activity.RESULT_OK ? "OK " + result : "ERROR " + errCode + " " + errMsg;
        }
    }

    @Before
    public void startHost() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Static singletons, SignHelper.cachedKey and configLoaded keep their values between tests
        // in the same class loader; resetting them to null or false keeps each test from
        // inheriting an earlier test's store, database helper, key or loaded config.
        for (Class<?> type : new Class<?>[]{UserInfoStore.class, UserInfoDbHelper.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(SignHelper.class, "cachedKey", null);
        AppConfigLoader.configLoaded = false;
        server = StandInServer.startFromConfig();
    }

    @After
    public void stopHost() {
        server.stop();
        if (fake != null) {
            fake.stop(0);
        }
    }

    /**
     * Stops the stand-in and answers on its port with the JSON that answers gives for each path
     * (HTTP 500 for null), keeping the request bodies in order.
     */
    protected void fakeServer(Function<String, String> answers, List<String> bodies) throws IOException {
        server.stop();
        // The port comes from signetServUrl in the app's config asset, so the replacement listens
        // where the app sends its requests; the first server was stopped above to free that port.
        String url = JsonParser.parseString(Files.readString(Path.of("src/main/assets/signet_config.json"))).getAsJsonObject().get("signetServUrl").getAsString();
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        fake.createContext("/", exchange -> {
            // Every body is recorded in arrival order before the answer is chosen, including
            // requests that get a 500.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = answers.apply(exchange.getRequestURI().getPath());
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so a null answer gives HTTP 500
            // and an empty string gives HTTP 200, both without a body.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        fake.start();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the activity for a request code with string extras given as key, value, key, value... */
    public static SignetCoreApiActivity launch(int reqCode, String... extras) {
        // Remembers the dialog already on screen before this launch, so nextDialog returns only
        // dialogs shown after it.
        seen = ShadowDialog.getLatestDialog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignetCoreApiActivity.class);
        intent.putExtra("REQ_CODE", reqCode);
        // Extras go in pairs and a trailing key without a value is dropped, so ("A", "1", "B")
        // adds only A=1.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the activity through its create, start and resume calls before the
        // activity is returned.
        return Robolectric.buildActivity(SignetCoreApiActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds; fails after a minute. */
    public static void idleUntil(BooleanSupplier condition) {
        // The condition is checked before each pass, so one that already holds returns without
        // idling; each pass runs queued main-looper tasks and sleeps 5 ms so background threads
        // can make progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** True once no thread is running an amiibo task: each task's thread ends with it. */
    public static boolean taskThreadsEnded() {
        // Takes a snapshot of every live thread's stack and is true when no frame is a run method
        // of a class whose name starts with the amiibo.g package prefix, nested and anonymous
        // classes included.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith("cn.org.bjca.amiibo.g.") && frame.getMethodName().equals("run"));
    }

    public static Outcome await(SignetCoreApiActivity activity) {
        // isFinishing turns true once the activity calls finish, and the shadow then holds the
        // code and intent it passed to setResult.
        idleUntil(activity::isFinishing);
        return new Outcome(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    public static Outcome run(int reqCode, String... extras) {
        return await(launch(reqCode, extras));
    }

    /**
     * Static and shared by every activity, so it follows only one sequence of dialogs at a time.
     */
    private static Dialog seen;

    /** Waits for a dialog not returned before (it may have shown while launching), or null when the activity finishes first. */
    public static AlertDialog nextDialog(Activity activity) {
        // A dialog counts only if it is a different object from seen and is showing, so an earlier
        // dismissed dialog or the same open one is ignored; if the activity is finishing, that
        // wins even when a new dialog also appeared.
        idleUntil(() -> activity.isFinishing() || (ShadowDialog.getLatestDialog() != seen && ShadowDialog.getLatestDialog().isShowing()));
        if (activity.isFinishing()) {
            return null;
        }
        seen = ShadowDialog.getLatestDialog();
        // Throws ClassCastException if the new dialog is not an AlertDialog.
        return (AlertDialog) seen;
    }

    public static AlertDialog awaitDialog(Activity activity) {
        AlertDialog dialog = nextDialog(activity);
        // Unlike nextDialog, this fails the test when the activity finishes before any new dialog.
        assertTrue("finished without a dialog", dialog != null);
        return dialog;
    }

    /** Registers the user of an auth code through request 1003 and stores an RSA and an SM2 certificate and random for it. */
    public static String registerWithCerts(String authCode) throws Exception {
        JsonObject result = assertOk(run(1003, "BUNDLE_KEY_ACTIVE_CODE", "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"" + authCode + "\"}"));
        // USER_MSSPID is the key under which the certificates and randoms below are stored.
        String msspId = result.get("USER_MSSPID").getAsString();
        UserInfoStore store = UserInfoStore.getInstance(RuntimeEnvironment.getApplication());
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", bc);
        rsa.initialize(2048);
        KeyPairGenerator sm2 = KeyPairGenerator.getInstance("EC", bc);
        // sm2p256v1 is the SM2 curve, so this EC generator makes SM2 keys for the SM3withSM2
        // certificate.
        sm2.initialize(new ECGenParameterSpec("sm2p256v1"));
        store.updateUserInfo(msspId, "_RSA_SIGN_CERT", selfSigned(rsa.generateKeyPair(), "SHA256withRSA", bc));
        store.updateUserInfo(msspId, "_SM2_SIGN_CERT", selfSigned(sm2.generateKeyPair(), "SM3withSM2", bc));
        SecureRandom random = new SecureRandom();
        for (String field : new String[]{"_RSA_SIGN_RANDOM", "_SM2_SIGN_RANDOM", "_RANDOM_PIN"}) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            store.updateUserInfo(msspId, field, Base64Util.encode(bytes));
        }
        return msspId;
    }

    private static String selfSigned(KeyPair keyPair, String algorithm, BouncyCastleProvider bc) throws Exception {
        X500Name name = new X500Name("CN=signet test user");
        long now = System.currentTimeMillis();
        // Issuer and subject are the same name, the serial is the current time in milliseconds,
        // and validity runs from one minute before now to 86400000 ms (one day) after it.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + 86400000L), name, keyPair.getPublic()).build(new JcaContentSignerBuilder(algorithm).setProvider(bc).build(keyPair.getPrivate()));
        return Base64Util.encode(holder.getEncoded());
    }

    /** Types the text into the dialog that asks for one (a PIN or a mobile number), then presses OK. */
    public static void answer(Activity activity, String text) {
        answerShown(awaitDialog(activity), text);
    }

    public static void answerShown(AlertDialog dialog, String text) {
        ((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // One idle pass runs the handlers the click queued on the main looper before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void assertError(Outcome outcome, String errCode) {
        // Passes only for RESULT_CANCELED with exactly this code; on failure the outcome's text is
        // the message.
        assertEquals(outcome.toString(), Activity.RESULT_CANCELED, outcome.resultCode);
        assertEquals(outcome.toString(), errCode, outcome.errCode);
    }

    public static JsonObject assertOk(Outcome outcome) {
        // Passes only for RESULT_OK, then parses the RESULT extra as a JSON object for further
        // checks.
        assertEquals(outcome.toString(), Activity.RESULT_OK, outcome.resultCode);
        return outcome.json();
    }
}
