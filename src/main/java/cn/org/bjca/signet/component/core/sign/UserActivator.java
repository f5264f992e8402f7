/*
 * Drives activation from identity-card data through sequential server calls. uploadIdCardImages
 * stores the name, number and portrait from the map, writes both card images to files, and uploads
 * the front and then the back; on success it calls uploadIdCardInfo, which leads to precheckUser.
 * Precheck either returns control to the activity through onNoUser when the server reports
 * NO_USER, or reports FINDBACK with the name and number. selfRegister reuses the fields filled
 * during that chain, so it depends on that chain having run first; fetchAppConfig needs only the
 * app id.
 */
package cn.org.bjca.signet.component.core.sign;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;
import cn.org.bjca.signet.component.core.bean.params.SelfRegUserInfo;
import cn.org.bjca.signet.component.core.bean.params.UserInfoBean;
import cn.org.bjca.signet.component.core.bean.protocols.GetAppConfigRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetAppConfigResponse;
import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;
import cn.org.bjca.signet.component.core.bean.protocols.PrecheckRequest;
import cn.org.bjca.signet.component.core.bean.protocols.PrecheckResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SelfRegRequest;
import cn.org.bjca.signet.component.core.bean.protocols.SelfRegResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UploadIDPicResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UploadIdCardInfoRequest;
import cn.org.bjca.signet.component.core.enums.ActivateType;
import cn.org.bjca.signet.component.core.exception.SignetException;
import cn.org.bjca.signet.component.core.crypto.Base64Util;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.DeviceInfoUtil;
import cn.org.bjca.signet.component.core.crypto.FileUtil;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.callback.ActivateCallback;
import cn.org.bjca.signet.component.core.callback.ResponseCallback;

import java.util.Map;

/**
 * 用户激活流程控制器。
 * 负责身份证信息上传、用户预检（注册/找回判断）、自助注册等操作。
 */
public class UserActivator {

    private final SignetCoreApiActivity activity;
    private final ActivateCallback callback;
    /**
     * Read from ConfigUtil once at construction, so APP_ID must already be stored, as
     * loadAssetConfig does, before this object is created.
     */
    private final String appId;

    /**
     * Stays null if reading device info fails in the constructor; precheckUser then passes null.
     */
    private DeviceInfo deviceInfo;
    /** 身份证正面照片上传后的文件标识（fileId） */
    private String idCardFrontFileId;
    /** 身份证反面照片上传后的文件标识（fileId） */
    private String idCardBackFileId;
    /** 用户姓名 */
    private String userName;
    /** 证件号码 */
    private String idCardNumber;
    /** 身份证头像Base64编码 */
    private String idCardImageBase64;

    public UserActivator(SignetCoreApiActivity activity, ActivateCallback callback) {
        activity.showLoading();
        this.activity = activity;
        this.callback = callback;
        this.appId = ConfigUtil.getValue(activity, "APP_ID");
        try {
            // A failure is reported through the callback, but construction still completes, so the
            // object can still be used after the error.
            this.deviceInfo = DeviceInfoUtil.getDeviceInfo(activity);
        } catch (SignetException e) {
            e.printStackTrace();
            this.callback.onError("0x12200000", e.getMessage());
        }
    }

    /** 上传身份证基本信息（姓名+号码+头像照片） */
    private void uploadIdCardInfo() {
        UploadIdCardInfoRequest request = new UploadIdCardInfoRequest();
        request.setAppId(this.appId);
        request.setIdCard(this.idCardNumber);
        // "SF" is the id-card type code set in every request here that carries the card number.
        request.setIdCardType("SF");
        request.setImage(this.idCardImageBase64);
        request.setName(this.userName);
        HttpClient.sendRequest(this.activity, "m2/uploadidcardimage", request, MsspResponseBase.class, new ResponseCallback<MsspResponseBase>() {
            @Override
            public void onSuccess(MsspResponseBase response) {
                // Only errCode "0" moves on to precheck; other codes and transport errors go to
                // the callback.
                if ("0".equals(response.getErrCode())) {
                    UserActivator.this.precheckUser();
                } else {
                    UserActivator.this.callback.onError(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                UserActivator.this.callback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * 预校验用户状态。
     * 服务端返回NO_USER时进入注册流程，否则走找回流程。
     */
    private void precheckUser() {
        PrecheckRequest request = new PrecheckRequest();
        request.setAppId(this.appId);
        request.setDeviceInfo(this.deviceInfo);
        UserInfoBean userInfo = new UserInfoBean();
        userInfo.setName(this.userName);
        userInfo.setIdCard(this.idCardNumber);
        userInfo.setIdCardType("SF");
        userInfo.setIdCardPositivePicture(this.idCardFrontFileId);
        userInfo.setIdCardNegtivePicture(this.idCardBackFileId);
        request.setUserInfo(userInfo);
        request.setUserType("PERSONAL");
        HttpClient.sendRequest(this.activity, "m2/precheck", request, PrecheckResponse.class, new ResponseCallback<PrecheckResponse>() {
            @Override
            public void onSuccess(PrecheckResponse response) {
                if (!"0".equals(response.getErrCode())) {
                    UserActivator.this.callback.onError(response.getErrCode(), response.getErrMsg());
                } else if (response.getResult().equalsIgnoreCase("NO_USER")) {
                    UserActivator.this.activity.hideLoading();
                    UserActivator.this.activity.onNoUser();
                } else {
                    // Any successful result other than NO_USER is treated as an existing user to
                    // recover.
                    UserActivator.this.callback.onActivate(ActivateType.FINDBACK, UserActivator.this.userName, UserActivator.this.idCardNumber);
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                UserActivator.this.callback.onError(errCode, errMsg);
            }
        });
    }

    /** 获取应用配置信息 */
    public void fetchAppConfig() {
        GetAppConfigRequest request = new GetAppConfigRequest();
        request.setAppId(this.appId);
        HttpClient.sendRequest(this.activity, "m2/getappconfig", request, GetAppConfigResponse.class, new ResponseCallback<GetAppConfigResponse>() {
            @Override
            public void onSuccess(GetAppConfigResponse response) {
                if ("0".equals(response.getErrCode())) {
                    UserActivator.this.activity.hideLoading();
                    UserActivator.this.activity.onAppConfigLoaded(response.getAppConfig());
                } else {
                    UserActivator.this.callback.onError(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                UserActivator.this.callback.onError(errCode, errMsg);
            }
        });
    }

    /** 自助注册：提交身份信息和手机号完成注册 */
    public void selfRegister(String mobile) {
        SelfRegRequest request = new SelfRegRequest();
        request.setAppId(this.appId);
        SelfRegUserInfo userInfo = new SelfRegUserInfo();
        userInfo.setName(this.userName);
        userInfo.setMobile(mobile);
        userInfo.setIdCardType("SF");
        userInfo.setIdCard(this.idCardNumber);
        userInfo.setIdCardPositivePicture(this.idCardFrontFileId);
        userInfo.setIdCardNegtivePicture(this.idCardBackFileId);
        request.setUserInfo(userInfo);
        HttpClient.sendRequest(this.activity, "m2/selfreg", request, SelfRegResponse.class, new ResponseCallback<SelfRegResponse>() {
            @Override
            public void onSuccess(SelfRegResponse response) {
                if ("0".equals(response.getErrCode())) {
                    String authCode = response.getAuthCode();
                    // The auth code is wrapped by string concatenation: authCode "abc" gives
                    // {"version":"2.0","operType":"ActiveUser","data":"abc"}.
                    String retData = "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"" + authCode + "\"}";
                    // For REGISTER the second argument carries this JSON and the third is null,
                    // while FINDBACK passes the name and card number in those slots.
                    UserActivator.this.callback.onActivate(ActivateType.REGISTER, retData, null);
                    return;
                }
                UserActivator.this.callback.onError(response.getErrCode(), response.getErrMsg());
            }

            @Override
            public void onError(String errCode, String errMsg) {
                UserActivator.this.callback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * 上传身份证照片。
     * 先将正反面图片写入临时文件并处理，然后依次上传信息面和国徽面，
     * 再调用身份证信息上传接口。
     */
    public void uploadIdCardImages(Map<String, String> imageStrMap) {
        this.activity.showLoading();
        // Missing keys leave these fields null, and they are sent as they are in the later
        // requests.
        this.idCardNumber = imageStrMap.get("USER_ID_CARD_NUMBER");
        this.userName = imageStrMap.get("USER_NAME");
        this.idCardImageBase64 = imageStrMap.get("USER_ID_CARD_HEAD_IMGBASE64");

        try {
            // Fixed file names under the app's files directory mean each call overwrites the
            // images from the previous one.
            String frontImgPath = this.activity.getFilesDir().getPath() + "/" + "TEMP_USER_IDCARD_INFOSIDE" + ".jpg";
            String backImgPath = this.activity.getFilesDir().getPath() + "/" + "TEMP_USER_IDCARD_FLAGSIDE" + ".jpg";
            // Failures in decoding, writing or image processing are caught below and reported as
            // 0x12200000 before any upload starts.
            FileUtil.writeBytesToFile(Base64Util.decode(imageStrMap.get("USER_ID_CARD_INFOSIDE_IMGBASE64")), frontImgPath);
            FileUtil.writeBytesToFile(Base64Util.decode(imageStrMap.get("USER_ID_CARD_FLAGSIDE_IMGBASE64")), backImgPath);
            FileUtil.processImage(frontImgPath);
            FileUtil.processImage(backImgPath);

            // The back image is uploaded only after the front upload succeeds, and the first
            // failure ends the chain.
            HttpClient.uploadFile(this.activity, "m2/uploadfile", frontImgPath, UploadIDPicResponse.class, new ResponseCallback<UploadIDPicResponse>() {
                @Override
                public void onSuccess(UploadIDPicResponse response) {
                    if (response.getErrCode().equalsIgnoreCase("0")) {
                        UserActivator.this.idCardFrontFileId = response.getFileId();
                        HttpClient.uploadFile(UserActivator.this.activity, "m2/uploadfile", backImgPath, UploadIDPicResponse.class, new ResponseCallback<UploadIDPicResponse>() {
                            @Override
                            public void onSuccess(UploadIDPicResponse response) {
                                if (response.getErrCode().equalsIgnoreCase("0")) {
                                    UserActivator.this.idCardBackFileId = response.getFileId();
                                    UserActivator.this.uploadIdCardInfo();
                                } else {
                                    UserActivator.this.callback.onError(response.getErrCode(), response.getErrMsg());
                                }
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                UserActivator.this.callback.onError(errCode, errMsg);
                            }
                        });
                    } else {
                        UserActivator.this.callback.onError(response.getErrCode(), response.getErrMsg());
                    }
                }

                @Override
                public void onError(String errCode, String errMsg) {
                    UserActivator.this.callback.onError(errCode, errMsg);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously in this method are caught here; failures inside
            // the upload callbacks go through their own onError branches.
            this.callback.onError("0x12200000", e.getMessage());
        }
    }
}
