/*
 * Exchanges the stored user identity for a fresh access token. The constructor reads the app id
 * from config, gets the user store and collects device info. login then posts these, with the mssp
 * id, to the user login endpoint. On error code "0" the token and the returned sign image are
 * written to the store under that id, and only then is the token passed on; every other outcome
 * reaches the callback's onError. Because the callback can already fire from the constructor,
 * callers construct the task and then call login once.
 */
package cn.org.bjca.signet.component.core.sign;

import android.content.Context;

import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;
import cn.org.bjca.signet.component.core.bean.protocols.UserAutoLoginRequest;
import cn.org.bjca.signet.component.core.bean.protocols.UserAutoLoginResponse;
import cn.org.bjca.signet.component.core.callback.AccessTokenCallback;
import cn.org.bjca.signet.component.core.callback.ResponseCallback;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.DeviceInfoUtil;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.db.UserInfoStore;
import cn.org.bjca.signet.component.core.exception.SignetException;

/**
 * 自动登录任务
 *
 * auto login task
 */
public class AutoLoginTask {

    /**
     * Receives either the token or an error code and message, possibly during construction when
     * device info can't be read.
     */
    private final AccessTokenCallback callback;
    private final UserInfoStore userInfoStore;
    private final String msspId;
    private final String appId;
    /**
     * Left null when the device info lookup throws, which is how login knows to skip the request.
     */
    private DeviceInfo deviceInfo;
    private final Context context;

    public AutoLoginTask(Context context, final String msspId, AccessTokenCallback callback) {
        this.context = context;
        this.msspId = msspId;
        this.callback = callback;
        this.appId = ConfigUtil.getValue(this.context,"APP_ID");
        this.userInfoStore = UserInfoStore.getInstance(this.context);
        try {
            this.deviceInfo = DeviceInfoUtil.getDeviceInfo(this.context);
        } catch (SignetException e) {
            e.printStackTrace();
            // Reported with an empty error code because the exception carries only a message.
            this.callback.onError("",e.getMessage());
        }
    }

    // 登录
    // login
    public void login(){
        if (deviceInfo == null) return; // the constructor has reported the error
        UserAutoLoginRequest autoLoginRequest = new UserAutoLoginRequest();
        autoLoginRequest.setAppId(this.appId);
        autoLoginRequest.setDeviceInfo(deviceInfo);
        autoLoginRequest.setMsspID(this.msspId);
        HttpClient.sendRequest(this.context, "m2/userlogin", autoLoginRequest, UserAutoLoginResponse.class, new ResponseCallback<UserAutoLoginResponse>() {
            @Override
            public void onSuccess(UserAutoLoginResponse response) {
                // Putting the literal first keeps a null error code from throwing; it then falls
                // to the error branch.
                if ("0".equalsIgnoreCase(response.getErrCode())){
                    try{
                        String accessToken = response.getAccessToken();
                        // The token is stored before the callback so later readers of the store
                        // see it; a store failure turns the success into an error with an empty
                        // code.
                        userInfoStore.updateUserInfo(msspId,"_TOKEN",accessToken);
                        userInfoStore.updateUserInfo(msspId,"_HANDWRITE_IMG",response.getSignImage());
                        callback.onSuccess(accessToken);
                    } catch (SignetException e){
                        callback.onError("", e.getMessage());
                    }
                } else {
                    callback.onError(response.getErrCode(),response.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errCode,errMsg);
            }
        });
    }
}
