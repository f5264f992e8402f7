/*
 * Runs one SDK request per launch. onCreate reads the extras, loads the asset configuration,
 * resets the static AppStateCache and seeds it from the extras, and then runJob picks a job by
 * REQ_CODE. Thread-based tasks report back through the main-looper handler, and onTaskMessage
 * turns each of their messages into the next task or into the end of the request. The sign, scan
 * and activation helpers report instead through the callback interfaces this class implements. The
 * request ends through finishWithResult (RESULT_OK with JSON under RESULT) or finishWithError
 * (RESULT_CANCELED with ERR_CODE and ERR_MSG). Because reset clears the static maps, starting a
 * second request mid-run wipes the first request's state.
 */
package cn.org.bjca.signet.component.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.org.bjca.amiibo.b.AppConstants;
import cn.org.bjca.amiibo.e.AppStateCache;
import cn.org.bjca.amiibo.g.GetVerifyStatusTask;
import cn.org.bjca.amiibo.g.NetworkCheckTask;
import cn.org.bjca.amiibo.g.PrecheckTask;
import cn.org.bjca.amiibo.g.QueryUserCertTask;
import cn.org.bjca.amiibo.g.ReqVerifyTask;
import cn.org.bjca.amiibo.protocols.RegWithAuthCodeResponse;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.callback.ActivateCallback;
import cn.org.bjca.signet.component.core.callback.ScanCallback;
import cn.org.bjca.signet.component.core.callback.SignCallback;
import cn.org.bjca.signet.component.core.config.AppConfigLoader;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.KeyHelper;
import cn.org.bjca.signet.component.core.enums.ActivateType;
import cn.org.bjca.signet.component.core.enums.QrGeneralType;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.signet.component.core.sign.BatchSignFlow;
import cn.org.bjca.signet.component.core.sign.ScanCodeParser;
import cn.org.bjca.signet.component.core.sign.SealLoader;
import cn.org.bjca.signet.component.core.sign.SignController;
import cn.org.bjca.signet.component.core.sign.SignTask;
import cn.org.bjca.signet.component.core.sign.UserActivator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's one entry. The caller starts it with REQ_CODE and the job's inputs as extras; it ends
 * with RESULT_OK and the result as JSON under RESULT, or RESULT_CANCELED with ERR_CODE and ERR_MSG.
 */
public class SignetCoreApiActivity extends Activity implements ActivateCallback, ScanCallback, SignCallback {

    /**
     * Centered spinner that stays hidden until a job shows it; both finish methods hide it again.
     */
    private ProgressBar loading;
    /**
     * The launch intent's extras, or an empty bundle when there are none, so later reads never
     * meet a null bundle.
     */
    private Bundle extras;
    /**
     * Created on first use by userActivator() and then reused for the upload, config and
     * self-registration calls of one request.
     */
    private UserActivator userActivator;
    /**
     * Bound to the main looper, so messages that tasks send from worker threads are handled on the
     * UI thread, where the activity is finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onTaskMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        loading = new ProgressBar(this);
        loading.setVisibility(View.GONE);
        root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // The configuration loads before any job runs. On failure the request ends at once, with
        // the exception's own code when it is a SignetException and 0x12200000 otherwise.
        try {
            AppConfigLoader.loadAssetConfig(this);
            // Marking it loaded makes SdkInitializer.init return without loading again later in
            // the same process.
            AppConfigLoader.configLoaded = true;
        } catch (Exception e) {
            finishWithError(e instanceof SignetException ? ((SignetException) e).getErrorCode() : "0x12200000", e.getMessage());
            return;
        }
        // getInt gives 0 when REQ_CODE is absent. No case matches 0, so runJob falls to its
        // default branch and ends with the unsupported-code error.
        int reqCode = extras.getInt("REQ_CODE");
        // Clears whatever an earlier request left before seeding. The seeded values are null when
        // an extra is absent, and the HashMaps behind the maps accept null.
        AppStateCache.reset();
        AppStateCache.sessionData.put("REQ_CODE", reqCode);
        AppStateCache.sessionData.put("USER_MOBILE", extras.getString("USER_MOBILE"));
        AppStateCache.userData.put("USER_NAME", extras.getString("BUNDLE_KEY_USER_NAME"));
        AppStateCache.userData.put("USER_ID_CARD_NUMBER", extras.getString("BUNDLE_KEY_USER_CARDNUMBER"));
        AppStateCache.tempData.put("TEMP_ID_POSPIC_FIELD", extras.getString("BUNDLE_KEY_IDCARD_POSPIC_FIELD"));
        AppStateCache.tempData.put("TEMP_ID_NEGPIC_FIELD", extras.getString("BUNDLE_KEY_IDCARD_NEGPIC_FIELD"));
        runJob(reqCode);
    }

    /**
     * Many codes, including 1003, the soft-cert codes 1083 to 1085 and 1001, begin with the
     * network check, and its 2112 message decides what follows. Every other case hands the job to
     * a helper built with this activity.
     */
    private void runJob(int reqCode) {
        String msspId = extras.getString("MSSP_ID");
        String pin = extras.getString("PIN");
        switch (reqCode) {
            case 1003: case 1005: case 1081: case 2201: case 1012:
            case 1083: case 1084: case 1085:
            case AppConstants.REQ_NETWORK_CHECK:
                new Thread(new NetworkCheckTask(this, handler)).start();
                break;
            case 1208: case 1302:
                new SignTask(this, reqCode, msspId, pin).start();
                break;
            case AppConstants.REQ_ACTIVATE_ID_CARD:
                // Every extra, REQ_CODE included, is passed as text, so the int 1010 becomes
                // "1010" and a null value becomes "null".
                Map<String, String> imageStrMap = new HashMap<>();
                for (String key : extras.keySet()) {
                    imageStrMap.put(key, String.valueOf(extras.get(key)));
                }
                userActivator().uploadIdCardImages(imageStrMap);
                break;
            case AppConstants.REQ_APP_CONFIG:
                userActivator().fetchAppConfig();
                break;
            case AppConstants.REQ_SCAN:
                new ScanCodeParser(this, extras.getString("SCAN_TEXT"), this).parse();
                break;
            case AppConstants.REQ_SEALS:
                new SealLoader(this, msspId).start();
                break;
            case AppConstants.REQ_SIGN_DATA_GROUP:
                showLoading();
                new SignController(this, msspId, extras.getString("SIGN_DATA_GROUP_ID"), pin, this).start();
                break;
            case AppConstants.REQ_BATCH_SIGN:
                // An absent extra gives "", which split turns into the one-element list [""], not
                // an empty list; "a,b" gives [a, b]. The ArrayList copy makes the fixed-size
                // Arrays.asList view growable.
                String groupIds = extras.getString("SIGN_DATA_GROUP_IDS", "");
                new BatchSignFlow(this, msspId, new ArrayList<>(Arrays.asList(groupIds.split(","))), pin).start();
                break;
            default:
                finishWithError("0x12200000", "不支持的请求码: " + reqCode);
        }
    }

    /**
     * Lazily builds one UserActivator that calls back into this activity.
     */
    private UserActivator userActivator() {
        if (userActivator == null) {
            userActivator = new UserActivator(this, this);
        }
        return userActivator;
    }

    /** Takes the amiibo tasks' messages: each starts the next task or ends the request. */
    private void onTaskMessage(Message msg) {
        // Routes on the launch intent's code, not the cache. Any message code not listed below is
        // ignored, and the activity stays open.
        int reqCode = extras.getInt("REQ_CODE");
        switch (msg.what) {
            // A plain network check returns its result here. Soft-cert codes go on to open a
            // verification, and any other code goes to the precheck task.
            case 2112:
                if (reqCode == AppConstants.REQ_NETWORK_CHECK) {
                    finishWithResult(taskResult(msg.what));
                } else if (AppConstants.SOFT_CERT_REQ_CODES.contains(reqCode)) {
                    new Thread(new ReqVerifyTask(this, handler, extras)).start();
                } else {
                    new Thread(new PrecheckTask(this, handler, extras)).start();
                }
                break;
            case 2033:
                // Each step runs on a fresh thread and reports back through the same handler.
                new Thread(new GetVerifyStatusTask(this, handler)).start();
                break;
            case 2037: case 2038: case 2039:
                // The MSSP id comes from the extras and is null when that extra is absent.
                new Thread(new QueryUserCertTask(this, handler, extras.getString("MSSP_ID"))).start();
                break;
            case 2110: case 2114: case 21140: case 2036: case 2025:
                // Terminal success: a copy of sessionData tagged with the code, plus USER_MSSPID
                // when the message carries a registration response.
                Map<String, Object> result = taskResult(msg.what);
                if (msg.obj instanceof RegWithAuthCodeResponse) {
                    result.put("USER_MSSPID", ((RegWithAuthCodeResponse) msg.obj).getMsspID());
                }
                finishWithResult(result);
                break;
            case 2111:
                // ResultDispatcher.sendError stores ERR_CODE and ERR_MSG before it sends 2111.
                // String.valueOf turns a missing entry into the text "null".
                finishWithError(String.valueOf(AppStateCache.sessionData.get("ERR_CODE")), String.valueOf(AppStateCache.sessionData.get("ERR_MSG")));
                break;
        }
    }

    private Map<String, Object> taskResult(int what) {
        Map<String, Object> result;
        // The copy is made while holding the map's lock, as a synchronizedMap requires for
        // iteration, so a task writing at the same time cannot break it. The copy keeps the
        // HashMap's iteration order, and RESULT_CODE is appended last, e.g. {...,
        // RESULT_CODE=2112}.
        synchronized (AppStateCache.sessionData) {
            result = new LinkedHashMap<>(AppStateCache.sessionData);
        }
        result.put("RESULT_CODE", what);
        return result;
    }

    /**
     * Result shape for the config, activation and scan callbacks: TYPE, DATA and EXTRA in that
     * order, with EXTRA null where the callback has none.
     */
    private static Map<String, Object> typedResult(String type, String data, String extra) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("TYPE", type);
        result.put("DATA", data);
        result.put("EXTRA", extra);
        return result;
    }

    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    public void finishWithResult(Object result) {
        hideLoading();
        // Any result object is serialized with JsonUtil and placed under RESULT before the
        // activity finishes.
        setResult(RESULT_OK, new Intent().putExtra("RESULT", JsonUtil.toJson(result)));
        finish();
    }

    public void finishWithError(String errCode, String errMsg) {
        hideLoading();
        setResult(RESULT_CANCELED, new Intent().putExtra("ERR_CODE", errCode).putExtra("ERR_MSG", errMsg));
        finish();
    }

    /** UserActivator found no such user: asks for the mobile number, then registers the user. */
    public void onNoUser() {
        // Cancelling the phone-number prompt ends the request with 0x11000001 ("user cancelled").
        // Entering a number shows the spinner and starts self-registration.
        KeyHelper.input(this, "请输入手机号", InputType.TYPE_CLASS_PHONE, new KeyHelper.KeyCallback() {
            @Override
            public void onCancel() {
                finishWithError("0x11000001", "用户取消操作");
            }

            @Override
            public void onInput(String mobile) {
                showLoading();
                userActivator().selfRegister(mobile);
            }
        });
    }

    public void onAppConfigLoaded(String appConfig) {
        // Ends with TYPE APP_CONFIG and the config text as DATA.
        finishWithResult(typedResult("APP_CONFIG", appConfig, null));
    }

    @Override
    public void onError(String errCode, String errMsg) {
        finishWithError(errCode, errMsg);
    }

    @Override
    public void onActivate(ActivateType type, String data, String extra) {
        // The enum constant's name becomes TYPE.
        finishWithResult(typedResult(type.name(), data, extra));
    }

    @Override
    public void onResult(QrGeneralType type, String data) {
        finishWithResult(typedResult(type.name(), data, null));
    }

    @Override
    public void onSuccess(List<SignDataInfos> dataInfos, String cert, String pin) {
        // Returns the signed data infos, the certificate and the PIN together, serialized whole
        // into RESULT.
        SignDataResult result = new SignDataResult();
        result.setSignDataInfos(dataInfos);
        result.setCert(cert);
        result.setPin(pin);
        finishWithResult(result);
    }
}
