/*
 * Runs one signing job for a user as a chain of asynchronous steps. start obtains an access token
 * through AutoLoginTask, fetchKeyState checks that the key is not PIN-locked, and initSign asks
 * the server for the data group to sign. handleSignInit then obtains a PIN, and doSign signs
 * locally with SignHelper and posts the result to m2/signdatafinish. Each step starts the next
 * only from its success callback, every failure ends at callback.onError, and the accessToken and
 * pin fields are filled during the flow and read by later steps. The context is cast to
 * SignetCoreApiActivity for the loading indicator, so it must be one.
 */
package cn.org.bjca.signet.component.core.sign;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.AppPolicy;
import cn.org.bjca.signet.component.core.bean.params.CertPolicy;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.protocols.GetKeyStateRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetKeyStateResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignFinishRequest;
import cn.org.bjca.signet.component.core.bean.protocols.SignFinishResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignInitResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UserSignInitRequest;
import cn.org.bjca.signet.component.core.callback.AccessTokenCallback;
import cn.org.bjca.signet.component.core.callback.FingerprintCallback;
import cn.org.bjca.signet.component.core.callback.ResponseCallback;
import cn.org.bjca.signet.component.core.callback.SignCallback;
import cn.org.bjca.signet.component.core.crypto.BiometricCipher;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.KeyHelper;
import cn.org.bjca.signet.component.core.crypto.SignHelper;
import cn.org.bjca.signet.component.core.crypto.TimeFormatUtil;
import cn.org.bjca.signet.component.core.db.UserInfoStore;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.signet.component.core.dialog.ConfirmDialog;

import java.util.List;

public class SignController {
    private Context context;
    private final String msspId;
    private final String signDataGroupId;
    /**
     * PIN given by the caller; when empty it is obtained in handleSignInit from a prompt, a
     * fingerprint, or the stored _RANDOM_PIN.
     */
    private String pin;
    private final UserInfoStore userInfoStore;
    private SignCallback callback;
    /**
     * Set by the login success in start before any server request uses it.
     */
    private String accessToken;

    public SignController(Context context, String msspId, String signDataGroupId, String pin, SignCallback callback) {
        this.context = context;
        this.msspId = msspId;
        this.signDataGroupId = signDataGroupId;
        this.pin = pin;
        this.callback = callback;
        this.userInfoStore = UserInfoStore.getInstance(context);
    }

    /**
     * Four cases. With no PIN under a no-PIN policy, it shows a confirmation and then signs with
     * the stored _RANDOM_PIN. With no PIN under a PIN policy, it asks for one by fingerprint or
     * keypad. A passed PIN under a no-PIN policy is rejected, and a passed PIN otherwise signs at
     * once.
     */
    private void handleSignInit(SignInitResponse resp) {
        boolean isNoPin = isNoPinPolicy(resp.getAlgoPolicy(), resp.getSignType());

        // The loading indicator is hidden only on the prompt paths, before any dialog appears.
        if (TextUtils.isEmpty(pin)) {
            ((SignetCoreApiActivity) context).hideLoading();

            if (isNoPin) {
                new ConfirmDialog(context, "", "请确认为本人操作\n" + resp.getMemo(), "取消", "确定",
                        view -> {
                            callback.onError("0x11000001", "用户取消操作");
                        }, view -> {
                    // The random PIN is read through getUserInfo, which decrypts it.
                    pin = userInfoStore.getUserInfo(msspId, "_RANDOM_PIN");
                    doSign(resp, isNoPin);
                }).show();
            } else {
                // When no _FINGER_IV is stored for this user, fingerprint is not tried and the
                // PIN is requested directly.
                if (TextUtils.isEmpty(userInfoStore.getUserInfo(msspId, "_FINGER_IV"))) {
                    KeyHelper.inputPin(context, new KeyHelper.KeyCallback() {
                        @Override
                        public void onCancel() {
                            callback.onError("0x11000001", "用户取消操作");
                        }

                        @Override
                        public void onInput(String pin) {
                            SignController.this.pin = pin;
                            doSign(resp, isNoPin);
                        }
                    });
                } else {
                    BiometricCipher.authenticateWithFingerprint(context, msspId, new FingerprintCallback() {
                        @Override
                        public void onCancel() {
                            callback.onError("0x11000001", "用户取消操作");
                        }

                        @Override
                        public void onSuccess(String pin) {
                            SignController.this.pin = pin;
                            doSign(resp, isNoPin);
                        }

                        // When fingerprint can't be used, falls back to the same keypad prompt as
                        // the branch with no _FINGER_IV.
                        @Override
                        public void onUnavailable() {
                            KeyHelper.inputPin(context, new KeyHelper.KeyCallback() {
                                @Override
                                public void onCancel() {
                                    callback.onError("0x11000001", "用户取消操作");
                                }

                                @Override
                                public void onInput(String pin) {
                                    SignController.this.pin = pin;
                                    doSign(resp, isNoPin);
                                }
                            });
                        }

                        @Override
                        public void onError(String errorMsg) {
                            callback.onError("0x12200000", errorMsg);
                        }
                    });
                }
            }
        } else {
            if (isNoPin) {
                // An explicit PIN is refused under a no-PIN policy rather than ignored.
                callback.onError("0x12200001", "无Pin策略下请勿传Pin调用签名，以免造成集成误解");
            } else {
                doSign(resp, isNoPin);
            }
        }
    }

    /**
     * Signs the data list locally, then sends it with the group id and token to m2/signdatafinish;
     * a local signing failure ends the flow before any request is made.
     */
    private void doSign(SignInitResponse resp, boolean isNoPin) {
        ((SignetCoreApiActivity) context).showLoading();
        String algoPolicy = resp.getAlgoPolicy();
        String signType = resp.getSignType();
        String dataType = resp.getDataType();
        // The group id from the response shadows the constructor's field for this request.
        String signDataGroupId = resp.getSignDataGroupId();
        List<SignDataInfos> dataList = resp.getSignDataInfos();

        try {
            SignHelper.signDataList(context, dataList, algoPolicy, signType, dataType, msspId, pin);
        } catch (SignetException e) {
            e.printStackTrace();
            this.callback.onError("0x12200000", e.getMessage());
            return;
        }

        SignFinishRequest request = new SignFinishRequest();
        request.setAccessToken(accessToken);
        request.setSignDataGroupId(signDataGroupId);
        request.setSignDataInfos(dataList);

        HttpClient.sendRequest(context, "m2/signdatafinish", request, SignFinishResponse.class, new ResponseCallback<SignFinishResponse>() {
            @Override
            public void onSuccess(SignFinishResponse signFinishResponse) {
                String errCode = signFinishResponse.getErrCode();
                if ("0".equalsIgnoreCase(errCode)) {
                    String certField = "";
                    boolean isAuth = "AUTH".equalsIgnoreCase(signType);
                    // RSA is tested before SM2 here; an algoPolicy with neither leaves certField
                    // empty, so getUserInfo returns "" as the certificate.
                    if (algoPolicy.contains("RSA")) {
                        certField = isAuth ? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";
                    } else if (algoPolicy.contains("SM2")) {
                        certField = isAuth ? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";
                    }
                    String certB64 = userInfoStore.getUserInfo(msspId, certField);

                    List<SignDataInfos> dataInfos = signFinishResponse.getSignDataInfos();

                    // Merges server results into the local list by signDataJobID, compared
                    // ignoring case. Unmatched local entries keep their values, and if several
                    // response entries share an id the last one wins. A local signParame is kept
                    // and is only filled from the response when empty.
                    for (int i = 0; i < dataList.size(); i++) {
                        SignDataInfos data = dataList.get(i);

                        for (int j = 0; j < dataInfos.size(); j++) {
                            SignDataInfos dataInfo = dataInfos.get(j);
                            if (data.getSignDataJobID().equalsIgnoreCase(dataInfo.getSignDataJobID())) {

                                data.setSignature(dataInfo.getSignature());
                                data.setErrCode(dataInfo.getErrCode());
                                data.setBusinessId(dataInfo.getBusinessId());

                                if (TextUtils.isEmpty(data.getSignParame())) {
                                    data.setSignParame(dataInfo.getSignParame());
                                }
                            }

                        }
                    }

                    // Under a no-PIN policy the PIN passed back is null, so the stored random PIN
                    // is not handed to the caller.
                    String signPin = isNoPin ? null : pin;
                    callback.onSuccess(dataList, certB64, signPin);
                } else {
                    callback.onError(errCode, signFinishResponse.getErrMsg());
                }
            }

            @Override
            public void onError(String code, String msg) {
                callback.onError(code, msg);
            }
        });
    }


    /**
     * True when some COORDINATION cert policy has an algoPolicy contained in the response's
     * algoPolicy, the same signType ignoring case, and usePINPolicy NO_PIN. Example: response
     * "SM2"/"SIGN" matches a policy of SM2, sign, NO_PIN; with no match or an empty list the
     * result is false.
     */
    private boolean isNoPinPolicy(String algoPolicy, String signType) {
        String appPolicy = ConfigUtil.getValue(context, "APP_POLICY");
        AppPolicy policy = JsonUtil.fromJson(appPolicy, AppPolicy.class);
        List<CertPolicy> list = policy.getCertPolicys();

        for (CertPolicy cp : list) {
            if ("COORDINATION".equalsIgnoreCase(cp.getCertGenType())) {
                if (algoPolicy.contains(cp.getAlgoPolicy())) {
                    if (signType.equalsIgnoreCase(cp.getSignType())) {
                        if ("NO_PIN".equalsIgnoreCase(cp.getUsePINPolicy())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Queries m2/getuserkeystate. A PIN_LOCKED state stops the flow with the lock time formatted
     * by TimeFormatUtil, and any other state moves on to initSign.
     */
    private void fetchKeyState() {
        GetKeyStateRequest request = new GetKeyStateRequest();
        request.setAccessToken(accessToken);
        HttpClient.sendRequest(context, "m2/getuserkeystate", request, GetKeyStateResponse.class, new ResponseCallback<GetKeyStateResponse>() {
            @Override
            public void onSuccess(GetKeyStateResponse getKeyStateResponse) {
                String errCode = getKeyStateResponse.getErrCode();
                if ("0".equals(errCode)) {
                    String state = getKeyStateResponse.getState();
                    if ("PIN_LOCKED".equalsIgnoreCase(state)) {
                        callback.onError("0x12200000", "密钥已冻结,请 " + TimeFormatUtil.format(getKeyStateResponse.getLockTime()) + "后重试");
                    } else {
                        initSign();
                    }
                } else {
                    callback.onError(errCode, getKeyStateResponse.getErrMsg());
                }
            }

            @Override
            public void onError(String code, String msg) {
                callback.onError(code, msg);
            }
        });
    }


    /**
     * Requests m2/signinit for signDataGroupId; errCode "0" passes the response to handleSignInit,
     * and anything else is reported.
     */
    private void initSign() {
        UserSignInitRequest request = new UserSignInitRequest();
        request.setAccessToken(accessToken);
        request.setSignDataGroupId(signDataGroupId);
        HttpClient.sendRequest(context, "m2/signinit", request, SignInitResponse.class, new ResponseCallback<SignInitResponse>() {
            @Override
            public void onSuccess(SignInitResponse signInitResponse) {
                String errCode = signInitResponse.getErrCode();
                if ("0".equalsIgnoreCase(errCode)) {
                    handleSignInit(signInitResponse);
                } else {
                    callback.onError(errCode, signInitResponse.getErrMsg());
                }
            }

            @Override
            public void onError(String code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Entry point: the flow runs asynchronously, and its outcome arrives only through callback.
     */
    public void start() {
        new AutoLoginTask(context, msspId, new AccessTokenCallback() {
            @Override
            public void onSuccess(String accessToken) {
                SignController.this.accessToken = accessToken;
                fetchKeyState();
            }

            @Override
            public void onError(String code, String msg) {
                callback.onError(code, msg);
            }
        }).login();
    }
}
