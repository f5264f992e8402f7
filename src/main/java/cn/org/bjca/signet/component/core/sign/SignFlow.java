/*
 * Runs the co-signing flow in this order: log in, check the key state, choose a cert policy,
 * obtain the PIN, request a challenge, sign locally, then send the signatures to finish. Each step
 * is an asynchronous request whose success callback starts the next, so start is the only entry
 * point. The access token, algorithm policy, sign type and PIN live in fields because later
 * callbacks read them. The PIN may be supplied by the caller, typed by the user, or recovered by
 * fingerprint. Failures end at the SignCallback's onError; success hands back the merged sign
 * data, the stored certificate and the PIN.
 */
package cn.org.bjca.signet.component.core.sign;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.AppPolicy;
import cn.org.bjca.signet.component.core.bean.params.CertPolicy;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.protocols.ChallengePinRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetKeyStateRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetKeyStateResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignFinishRequest;
import cn.org.bjca.signet.component.core.bean.protocols.SignFinishResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignInitResponse;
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

import java.util.List;

/**
 * 签名流程
 *
 * sign procedure
 */
public class SignFlow {

    /**
     * Cast to SignetCoreApiActivity to show or hide the loading view, so callers must pass that
     * activity type.
     */
    private final Context context;
    private final UserInfoStore userInfoStore;
    private final String msspId;
    /**
     * Set only by the login callback in start; every later request reads it.
     */
    private String accessToken;

    private String algoPolicy;
    private String signType;
    /**
     * Empty or null means the PIN still has to be collected in selectCertPolicy; the callbacks
     * there overwrite it.
     */
    private String pin;
    private SignCallback callback;


    public SignFlow(Context context, String msspId,String pin, SignCallback callback) {
        this.context = context;
        this.msspId = msspId;
        this.pin = pin;
        this.callback = callback;
        this.userInfoStore = UserInfoStore.getInstance(context);
    }

    // 处理待签数据
    // deal in sign data
    private void handleSignInit(SignInitResponse initResponse){
        // These locals come from the server's response and shadow the fields of the same names for
        // the rest of this method, including the finish callback.
        String algoPolicy = initResponse.getAlgoPolicy();
        String signType = initResponse.getSignType();
        final String dataType = initResponse.getDataType();
        final String signDataGroupId = initResponse.getSignDataGroupId();
        final List<SignDataInfos> dataInfos = initResponse.getSignDataInfos();
        try {
            // The same list objects are then sent in the finish request and merged with its reply.
            // A signing failure stops here, before any finish request.
            SignHelper.signDataList(context,dataInfos,algoPolicy,signType,dataType, msspId,pin);
        } catch (SignetException e) {
            e.printStackTrace();
            this.callback.onError("",e.getMessage());
            return;
        }

        SignFinishRequest finishRequest = new SignFinishRequest();
        finishRequest.setAccessToken(accessToken);
        finishRequest.setSignDataGroupId(signDataGroupId);
        finishRequest.setSignDataInfos(dataInfos);

        HttpClient.sendRequest(this.context, "m2/signdatafinish", finishRequest, SignFinishResponse.class, new ResponseCallback<SignFinishResponse>() {
            @Override
            public void onSuccess(SignFinishResponse finishResponse) {
                String errCode = finishResponse.getErrCode();
                if ("0".equalsIgnoreCase(errCode)){
                    // Picks the certificate key from the algorithm and sign type. For example, an
                    // RSA policy with sign type AUTH reads "_RSA_AUTH_CERT", while a non-RSA
                    // policy with any other sign type reads "_SM2_SIGN_CERT".
                    String certField = "";
                    boolean isAuth = "AUTH".equalsIgnoreCase(signType);
                    if (algoPolicy.contains("RSA")){
                        certField = isAuth? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";
                    } else if (algoPolicy.contains("")){
                        certField = isAuth? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";
                    }
                    String cert = userInfoStore.getUserInfo(msspId,certField);
                    List<SignDataInfos> result = finishResponse.getSignDataInfos();
                    // Matches each local entry to the server's entries by job id, ignoring case,
                    // and copies the signature, error code and business id. A local sign parameter
                    // is filled only when it was empty. Entries with no match keep their values,
                    // and the callback receives the local list in its original order.
                    for (int i = 0; i < dataInfos.size(); i++) {
                        SignDataInfos originInfo = dataInfos.get(i);
                        for (int j = 0; j < result.size(); j++) {
                            SignDataInfos info = result.get(j);
                            if (originInfo.getSignDataJobID().equalsIgnoreCase(info.getSignDataJobID())){
                                originInfo.setSignature(info.getSignature());
                                originInfo.setErrCode(info.getErrCode());
                                originInfo.setBusinessId(info.getBusinessId());
                                if (TextUtils.isEmpty(originInfo.getSignParame())){
                                    originInfo.setSignParame(info.getSignParame());
                                }
                            }
                        }
                    }
                    callback.onSuccess(dataInfos,cert,pin);
                } else {
                    callback.onError(errCode,finishResponse.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errCode,errMsg);
            }
        });
    }

    // 请求签名挑战
    // request sign challenge
    private void requestChallenge(String accessToken, String algoPolicy, String signType){
        ((SignetCoreApiActivity) context).showLoading();

        if(algoPolicy.toUpperCase().trim().startsWith("RSA")) {
            algoPolicy = "";
        }
        else if(algoPolicy.toUpperCase().trim().startsWith("")) {
            algoPolicy = "";
        }

        ChallengePinRequest challengeRequest = new ChallengePinRequest();
        challengeRequest.setAlgoPolicy(algoPolicy);
        challengeRequest.setMemo("");
        challengeRequest.setSignType(signType);
        challengeRequest.setAccessToken(accessToken);
        // The reply carries the data to sign; only error code "0" moves on to local signing.
        HttpClient.sendRequest(this.context, "m2/reqchallengesign", challengeRequest, SignInitResponse.class, new ResponseCallback<SignInitResponse>() {
            @Override
            public void onSuccess(SignInitResponse signInitResponse) {
                String errCode = signInitResponse.getErrCode();
                if ("0".equalsIgnoreCase(errCode)){
                    handleSignInit(signInitResponse);
                } else {
                    callback.onError(errCode,signInitResponse.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errCode,errMsg);
            }
        });
    }

    // 获取密钥状态
    // fetch key state
    private void fetchKeyState() {
        GetKeyStateRequest keyStateRequest = new GetKeyStateRequest();
        keyStateRequest.setAccessToken(accessToken);
        HttpClient.sendRequest(this.context, "m2/getuserkeystate", keyStateRequest, GetKeyStateResponse.class, new ResponseCallback<GetKeyStateResponse>() {
            @Override
            public void onSuccess(GetKeyStateResponse keyStateResponse) {
                String errCode = keyStateResponse.getErrCode();
                // This check is an exact "0" rather than case-insensitive. A locked PIN ends the
                // flow with a message that includes the formatted lock time.
                if ("0".equals(errCode)){
                    String state = keyStateResponse.getState();
                    if ("PIN_LOCKED".equalsIgnoreCase(state)) {
                        String lockTime = TimeFormatUtil.format(keyStateResponse.getLockTime());
                        callback.onError("","\u5bc6\u94a5\u5df2\u51bb\u7ed3,\u8bf7 " + lockTime + "");
                        return;
                    }
                    selectCertPolicy();
                } else {
                    callback.onError(errCode,keyStateResponse.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errCode,errMsg);
            }
        });
    }

    // 选择证书策略并获取PIN
    // pick cert policy and obtain pin
    private void selectCertPolicy(){
        // Reads the app policy JSON from config on each call. The first cert policy that is both
        // coordination-generated and PIN-protected is used; later ones are ignored.
        List<CertPolicy> certPolicys = JsonUtil.fromJson(ConfigUtil.getValue(this.context, "APP_POLICY"), AppPolicy.class).getCertPolicys();
        for (CertPolicy certPolicy : certPolicys) {
            if ("COORDINATION".equalsIgnoreCase(certPolicy.getCertGenType()) && "USE_PIN".equalsIgnoreCase(certPolicy.getUsePINPolicy())) {
                algoPolicy = certPolicy.getAlgoPolicy();
                signType = certPolicy.getSignType();
                // A PIN given to the constructor skips all prompts and goes straight to the
                // challenge.
                if (TextUtils.isEmpty(pin)){
                    ((SignetCoreApiActivity) context).hideLoading();
                    // A stored fingerprint IV marks that the PIN was bound to biometrics by
                    // SignTask's 1302 case; without it the user types the PIN.
                    String fingerPrintIV = userInfoStore.getUserInfo(msspId,"_FINGER_IV");
                    if (TextUtils.isEmpty(fingerPrintIV)){
                        KeyHelper.inputPin(this.context, new KeyHelper.KeyCallback() {

                            @Override
                            public void onCancel() {
                                callback.onError("","\u7528\u6237\u53d6\u6d88\u64cd\u4f5c");
                            }

                            @Override
                            public void onInput(String pinValue) {
                                pin = pinValue;
                                requestChallenge(accessToken,algoPolicy,signType);
                            }
                        });
                    } else {
                        BiometricCipher.authenticateWithFingerprint(context,msspId, new FingerprintCallback(){

                            @Override
                            public void onCancel() {
                                callback.onError("","\u7528\u6237\u53d6\u6d88\u64cd\u4f5c");
                            }

                            @Override
                            public void onSuccess(String pinValue) {
                                pin = pinValue;
                                requestChallenge(accessToken,algoPolicy,signType);
                            }

                            @Override
                            public void onUnavailable() {
                                // When biometrics can't be used the flow falls back to typing the
                                // PIN; cancelling either prompt gives the same cancel error.
                                KeyHelper.inputPin(context, new KeyHelper.KeyCallback() {
                                    @Override
                                    public void onCancel() {
                                        callback.onError("","\u7528\u6237\u53d6\u6d88\u64cd\u4f5c");
                                    }

                                    @Override
                                    public void onInput(String pinValue) {
                                        pin = pinValue;
                                        requestChallenge(accessToken,algoPolicy,signType);
                                    }
                                });
                            }

                            @Override
                            public void onError(String errMsg) {
                                callback.onError("",errMsg);
                            }
                        });
                    }
                } else {
                    requestChallenge(accessToken,algoPolicy,signType);
                }
                // Returning after the first matching policy means the error below is reached only
                // when none matched.
                return;
            }
        }
        // No matching policy, including an empty policy list, ends with a fixed message and an
        // empty code.
        callback.onError("","\u6682\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
    }

    // 开始签名流程
    // start sign process
    public void start(){
        AutoLoginTask autoLoginTask = new AutoLoginTask(this.context, msspId, new AccessTokenCallback() {
            @Override
            public void onSuccess(String accessTokenResult) {
                // Stored before fetchKeyState because that method and the later steps read the
                // field rather than a parameter.
                accessToken = accessTokenResult;
                fetchKeyState();
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errCode,errMsg);
            }
        });
        autoLoginTask.login();
    }
}
