/*
 * Drives a SignFlow and turns its outcome into the activity's result according to bizType. For
 * 1208 it returns the signed data, certificate, PIN and the first job id. For 1302 it encrypts the
 * PIN from the flow with a biometric-backed AES key and stores the ciphertext and IV, which later
 * lets SignFlow recover the PIN by fingerprint. Any flow error finishes the activity with that
 * error.
 */
package cn.org.bjca.signet.component.core.sign;

import android.util.Base64;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.callback.SignCallback;
import cn.org.bjca.signet.component.core.crypto.BiometricCipher;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * 完成签名,主键绑定,本地设置免密签名功能
 *
 * finish sign、bind bio-key、local enable no passwd sign
 */
public class SignTask {

    private final String msspId;
    private final SignetCoreApiActivity activity;
    /**
     * Only 1208 and 1302 have a branch in the success handler of start.
     */
    private int bizType;
    private String pin;
    public SignTask(SignetCoreApiActivity activity, int bizType, String msspId, String pin) {
        activity.showLoading();
        this.activity = activity;
        this.bizType = bizType;
        this.msspId = msspId;
        this.pin = pin;
    }

    public void start(){
        SignFlow signFlow = new SignFlow(this.activity, this.msspId, this.pin, new SignCallback() {
            @Override
            public void onError(String errCode, String errMsg) {
                activity.finishWithError(errCode,errMsg);
            }

            @Override
            public void onSuccess(List<SignDataInfos> dataInfos, String cert, String pin) {
                // Reads the first entry, so the flow must return a non-empty list.
                String signDataJobId = dataInfos.get(0).getSignDataJobID();
                switch (bizType){
                    case 1208:// 签名
                        SignDataResult signDataResult = new SignDataResult();
                        signDataResult.setCert(cert);
                        signDataResult.setPin(pin);
                        signDataResult.setSignDataInfos(dataInfos);
                        signDataResult.setSignDataJobId(signDataJobId);
                        activity.finishWithResult(signDataResult);
                        break;
                    case 1302:// 绑定主键
                        try{
                            SecretKey key = BiometricCipher.getOrCreateKey(msspId);
                            // Encrypt-mode init picks a fresh random IV, which has to be stored
                            // with the ciphertext because CBC decryption needs it.
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                            cipher.init(Cipher.ENCRYPT_MODE, key);
                            // getBytes without an argument uses the platform default charset.
                            byte[] ciphertext = cipher.doFinal(pin.getBytes());
                            byte[] iv = cipher.getIV();
                            String base64Pin = Base64.encodeToString(ciphertext, Base64.NO_WRAP);
                            String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
                            UserInfoStore userInfoStore = UserInfoStore.getInstance(activity);
                            // Both values are stored as base64 without line breaks under the
                            // user's id; "_FINGER_IV" is the key SignFlow checks before offering
                            // fingerprint unlock.
                            userInfoStore.updateUserInfo(msspId,"_FINGER_ENC_RESULT",base64Pin);
                            userInfoStore.updateUserInfo(msspId,"_FINGER_IV",base64Iv);
                            activity.finishWithResult(new SignetBaseResult());
                        } catch (Exception e){
                            e.printStackTrace();
                            activity.finishWithError("",e.getMessage());
                        }
                        break;
                }
            }
        });
        signFlow.start();
    }
}
