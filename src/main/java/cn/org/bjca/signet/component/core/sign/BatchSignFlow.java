/*
 * Runs a batch signature as a chain of asynchronous server calls. start gets an access token
 * through AutoLoginTask, fetchKeyState checks that the key is not PIN-locked, initBatchSign
 * fetches the sign data for the given group ids, and submitSignatures signs each item locally and
 * posts all signatures in one request. Each step starts from the previous step's success callback,
 * and every failure ends the hosting activity through finishWithError. The token and PIN live in
 * fields because one callback sets them and later ones read them.
 */
package cn.org.bjca.signet.component.core.sign;

import android.text.TextUtils;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.AppPolicy;
import cn.org.bjca.signet.component.core.bean.params.CertPolicy;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignDataFinishRequest;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignDataFinishRequest.SignDataFinishListBean;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignDataFinishResponse;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignInitRequest;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignInitResponse;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignInitResponse.BatchUserSignDataGroupInitListBean;
import cn.org.bjca.signet.component.core.bean.protocols.BatchSignInitResponse.BatchUserSignDataGroupInitListBean.SignDataDetailBean;
import cn.org.bjca.signet.component.core.bean.protocols.GetKeyStateRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetKeyStateResponse;
import cn.org.bjca.signet.component.core.bean.results.BatchSignResult;
import cn.org.bjca.signet.component.core.crypto.BiometricCipher;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.KeyHelper;
import cn.org.bjca.signet.component.core.crypto.SignHelper;
import cn.org.bjca.signet.component.core.crypto.TimeFormatUtil;
import cn.org.bjca.signet.component.core.db.UserInfoStore;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.signet.component.core.callback.AccessTokenCallback;
import cn.org.bjca.signet.component.core.callback.FingerprintCallback;
import cn.org.bjca.signet.component.core.callback.ResponseCallback;
import cn.org.bjca.signet.component.core.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量签名流程控制器。
 * 核心流程：自动登录 -> 获取密钥状态 -> 批量签名初始化 -> 对每条数据签名 -> 提交签名结果。
 * 支持对多条待签名数据进行批量签名，每条数据独立生成签名。
 */
public class BatchSignFlow {

    private final SignetCoreApiActivity activity;
    private final UserInfoStore secureStore;
    private final String userId;
    private final ArrayList<String> signDataGroupIds;

    /**
     * Set only in start's login callback; every request below sends it, so the later steps must
     * not run before login succeeds.
     */
    private String accessToken;
    /**
     * Starts as the caller's PIN, which may be empty; when it is empty, initBatchSign fills it
     * from manual input or from fingerprint before signing.
     */
    private String pinCode;

    public BatchSignFlow(SignetCoreApiActivity activity, String userId, ArrayList<String> signDataGroupIds, String pin) {
        // The loading indicator shown here is hidden only before a user prompt in initBatchSign
        // and is shown again when the signatures are submitted.
        activity.showLoading();
        this.activity = activity;
        this.userId = userId;
        this.signDataGroupIds = signDataGroupIds;
        this.pinCode = pin;
        this.secureStore = UserInfoStore.getInstance(activity);
    }

    /**
     * 提交批量签名结果到服务端。
     * 遍历每条签名数据组，根据签名策略确定使用用户PIN还是随机PIN，
     * 分别计算签名后组装成批量提交请求。
     */
    private void submitSignatures(BatchSignInitResponse response) {
        this.activity.showLoading();
        try {
            List<SignDataFinishListBean> signFinishList = new ArrayList<>();
            // Builds one finish entry per group, in server order, each carrying that group's
            // sign-data job id and the locally computed signature.
            for (BatchUserSignDataGroupInitListBean signGroup : response.getBatchUserSignDataGroupInitList()) {
                SignDataDetailBean signData = signGroup.getSignDataInfo();
                String algoPolicy = signGroup.getAlgoPolicy();
                String signType = signGroup.getSignType();
                String inputType = signGroup.getDataType();
                String signDataGroupId = signGroup.getSignDataGroupId();
                String pin = null;

                // 检查应用策略，确定使用用户PIN还是随机PIN
                AppPolicy appPolicy = JsonUtil.fromJson(ConfigUtil.getValue(this.activity, "APP_POLICY"), AppPolicy.class);
                for (CertPolicy policy : appPolicy.getCertPolicys()) {
                    if (policy.getCertGenType().equalsIgnoreCase("COORDINATION") && algoPolicy.contains(policy.getAlgoPolicy()) && signType.equalsIgnoreCase(policy.getSignType())) {
                        if (policy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
                            pin = this.pinCode;
                        } else {
                            // Any value other than USE_PIN, such as NO_PIN, signs with the random
                            // PIN stored for this user under "_RANDOM_PIN".
                            pin = this.secureStore.getUserInfo(this.userId, "_RANDOM_PIN");
                        }
                    }
                }
                // A SignetException from signing any one item aborts the whole batch before
                // anything is sent, and the catch below reports it as 0x12200000.
                String signature = SignHelper.signData(this.activity, signData, algoPolicy, signType, inputType, this.userId, pin);
                SignDataFinishListBean.ClientSignDataDetailBean clientSign = new SignDataFinishListBean.ClientSignDataDetailBean();
                clientSign.setSignDataJobID(signData.getSignDataJobID());
                clientSign.setSignature(signature);
                SignDataFinishListBean finishBean = new SignDataFinishListBean();
                finishBean.setSignDataGroupId(signDataGroupId);
                finishBean.setClientSignDataDetail(clientSign);
                signFinishList.add(finishBean);
            }
            BatchSignDataFinishRequest request = new BatchSignDataFinishRequest();
            request.setAccessToken(this.accessToken);
            request.setSignDataFinishList(signFinishList);

            HttpClient.sendRequest(this.activity, "/m2/batchSignDataFinish", request, BatchSignDataFinishResponse.class, new ResponseCallback<BatchSignDataFinishResponse>() {
                @Override
                public void onSuccess(BatchSignDataFinishResponse response) {
                    // Success returns an empty BatchSignResult; otherwise the server's error code
                    // and message are forwarded.
                    if ("0".equalsIgnoreCase(response.getErrCode())) {
                        BatchSignResult result = new BatchSignResult();
                        BatchSignFlow.this.activity.finishWithResult(result);
                    } else {
                        BatchSignFlow.this.activity.finishWithError(response.getErrCode(), response.getErrMsg());
                    }
                }

                @Override
                public void onError(String errCode, String errMsg) {
                    BatchSignFlow.this.activity.finishWithError(errCode, errMsg);
                }
            });
        } catch (SignetException e) {
            this.activity.finishWithError("0x12200000", e.getMessage());
        }
    }

    /** 判断策略是否为无PIN策略 */
    private boolean hasNoPinPolicy(String algoPolicy, String signType) {
        // True when any COORDINATION policy with a matching algorithm substring and sign type
        // declares NO_PIN; consulted only when the caller passed a PIN.
        AppPolicy appPolicy = JsonUtil.fromJson(ConfigUtil.getValue(this.activity, "APP_POLICY"), AppPolicy.class);
        for (CertPolicy policy : appPolicy.getCertPolicys()) {
            if ("COORDINATION".equalsIgnoreCase(policy.getCertGenType()) && algoPolicy.contains(policy.getAlgoPolicy()) && signType.equalsIgnoreCase(policy.getSignType()) && "NO_PIN".equalsIgnoreCase(policy.getUsePINPolicy())) {
                return true;
            }
        }
        return false;
    }

    /** 查询用户密钥当前状态（是否锁定等） */
    private void fetchKeyState() {
        GetKeyStateRequest request = new GetKeyStateRequest();
        request.setAccessToken(this.accessToken);
        HttpClient.sendRequest(this.activity, "m2/getuserkeystate", request, GetKeyStateResponse.class, new ResponseCallback<GetKeyStateResponse>() {
            @Override
            public void onSuccess(GetKeyStateResponse response) {
                // The lock state is tested before the error code, so a locked key is reported with
                // its formatted unlock time whatever errCode holds.
                if ("PIN_LOCKED".equalsIgnoreCase(response.getState())) {
                    BatchSignFlow.this.activity.finishWithError("0x12200000", "密钥已冻结,请 " + TimeFormatUtil.format(response.getLockTime()) + "后重试");
                } else if ("0".equalsIgnoreCase(response.getErrCode())) {
                    BatchSignFlow.this.initBatchSign();
                } else {
                    BatchSignFlow.this.activity.finishWithError(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                BatchSignFlow.this.activity.finishWithError(errCode, errMsg);
            }
        });
    }

    /** 判断策略是否为使用PIN密码策略 */
    private boolean hasPinPolicy(String algoPolicy, String signType) {
        AppPolicy appPolicy = JsonUtil.fromJson(ConfigUtil.getValue(this.activity, "APP_POLICY"), AppPolicy.class);
        for (CertPolicy policy : appPolicy.getCertPolicys()) {
            // Same matching as hasNoPinPolicy but for USE_PIN; one matching group is enough to
            // require a PIN for the whole batch.
            if ("COORDINATION".equalsIgnoreCase(policy.getCertGenType()) && algoPolicy.contains(policy.getAlgoPolicy()) && signType.equalsIgnoreCase(policy.getSignType()) && "USE_PIN".equalsIgnoreCase(policy.getUsePINPolicy())) {
                return true;
            }
        }
        return false;
    }

    // 批量签名发起请求，由服务端获取本次批量签名的签名数据
    private void initBatchSign() {
        BatchSignInitRequest request = new BatchSignInitRequest();
        request.setAccessToken(this.accessToken);
        request.setSignDataGroupIdList(this.signDataGroupIds);
        HttpClient.sendRequest(this.activity, "/m2/batchSignInit", request, BatchSignInitResponse.class, new ResponseCallback<BatchSignInitResponse>() {
            @Override
            public void onSuccess(BatchSignInitResponse response) {
                if ("0".equalsIgnoreCase(response.getErrCode())) {
                    // With no PIN from the caller, the user is asked for one only if some item
                    // needs it; otherwise a confirmation dialog takes the place of the PIN.
                    if (TextUtils.isEmpty(BatchSignFlow.this.pinCode)) {
                        BatchSignFlow.this.activity.hideLoading();
                        boolean needsPin = false;
                        List<BatchUserSignDataGroupInitListBean> signGroups = response.getBatchUserSignDataGroupInitList();
                        // Stops at the first group that needs a PIN; an empty group list leaves
                        // needsPin false and leads to the confirmation dialog.
                        for (int i = 0; i < signGroups.size(); i++) {
                            needsPin = BatchSignFlow.this.hasPinPolicy(signGroups.get(i).getAlgoPolicy(), signGroups.get(i).getSignType());
                            if (needsPin) {
                                break;
                            }
                        }
                        if (needsPin) {
                            // An empty "_FINGER_IV" entry for this user sends the flow to typed
                            // PIN entry; otherwise the PIN is recovered through fingerprint.
                            if (TextUtils.isEmpty(BatchSignFlow.this.secureStore.getUserInfo(BatchSignFlow.this.userId, "_FINGER_IV"))) {
                                KeyHelper.inputPin(BatchSignFlow.this.activity, new KeyHelper.KeyCallback() {
                                    @Override
                                    public void onCancel() {
                                        BatchSignFlow.this.activity.finishWithError("0x11000001", "用户取消操作");
                                    }

                                    @Override
                                    public void onInput(String pin) {
                                        BatchSignFlow.this.pinCode = pin;
                                        BatchSignFlow.this.submitSignatures(response);
                                    }
                                });
                            } else {
                                BiometricCipher.authenticateWithFingerprint(BatchSignFlow.this.activity, BatchSignFlow.this.userId, new FingerprintCallback() {
                                    // 用户取消
                                    @Override
                                    public void onCancel() {
                                        BatchSignFlow.this.activity.finishWithError("0x11000001", "用户取消操作");
                                    }

                                    // 获得PIN密码
                                    @Override
                                    public void onSuccess(String pin) {
                                        BatchSignFlow.this.pinCode = pin;
                                        BatchSignFlow.this.submitSignatures(response);
                                    }

                                    // 改为手动输入PIN密码
                                    @Override
                                    public void onUnavailable() {
                                        KeyHelper.inputPin(BatchSignFlow.this.activity, new KeyHelper.KeyCallback() {
                                            @Override
                                            public void onCancel() {
                                                BatchSignFlow.this.activity.finishWithError("0x11000001", "用户取消操作");
                                            }

                                            @Override
                                            public void onInput(String pin) {
                                                BatchSignFlow.this.pinCode = pin;
                                                BatchSignFlow.this.submitSignatures(response);
                                            }
                                        });
                                    }

                                    // 出错
                                    @Override
                                    public void onError(String err) {
                                        BatchSignFlow.this.activity.finishWithError("0x12200000", err);
                                    }
                                });
                            }
                        } else {
                            // Both buttons end the flow: cancel finishes with 0x11000001, and
                            // confirm submits with pinCode still empty.
                            new ConfirmDialog(BatchSignFlow.this.activity, "", "请确认为本人操作", "取消", "确定", cancelView -> BatchSignFlow.this.activity.finishWithError("0x11000001", "用户取消操作"), confirmView -> BatchSignFlow.this.submitSignatures(response)).show();
                        }
                        return;
                    } else {
                        // When a PIN was passed in, the call is refused only if every group is
                        // NO_PIN. With three groups of which two are NO_PIN, noPinCount is 2, not
                        // 3, so signing goes ahead.
                        List<BatchUserSignDataGroupInitListBean> signDataList = response.getBatchUserSignDataGroupInitList();
                        int noPinCount = 0;
                        for (int i = 0; i < signDataList.size(); i++) {
                            boolean isNoPinPolicy = BatchSignFlow.this.hasNoPinPolicy(signDataList.get(i).getAlgoPolicy(), signDataList.get(i).getSignType());
                            if (isNoPinPolicy) {
                                noPinCount++;
                            }
                        }
                        // An empty group list also matches here, since 0 equals 0, and ends with
                        // 0x12200001.
                        if (noPinCount == signDataList.size()) {
                            BatchSignFlow.this.activity.finishWithError("0x12200001", "无Pin策略下请勿传Pin调用签名，以免造成集成误解");
                            return;
                        }
                        BatchSignFlow.this.submitSignatures(response);
                    }
                } else {
                    BatchSignFlow.this.activity.finishWithError(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                BatchSignFlow.this.activity.finishWithError(errCode, errMsg);
            }
        });
    }

    /** 开始流程：自动登录 -> 获取密钥状态 -> 初始化批量签名 */
    public void start() {
        // Entry point of the chain; each success callback hands control to the next step.
        new AutoLoginTask(this.activity, this.userId, new AccessTokenCallback() {
            @Override
            public void onSuccess(String token) {
                BatchSignFlow.this.accessToken = token;
                BatchSignFlow.this.fetchKeyState();
            }

            @Override
            public void onError(String errCode, String errMsg) {
                BatchSignFlow.this.activity.finishWithError(errCode, errMsg);
            }
        }).login();
    }
}
