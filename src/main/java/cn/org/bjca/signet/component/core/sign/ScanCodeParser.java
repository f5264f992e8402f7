package cn.org.bjca.signet.component.core.sign;

import android.text.TextUtils;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.ScanSignCodeBean;
import cn.org.bjca.signet.component.core.bean.params.Scene;
import cn.org.bjca.signet.component.core.bean.protocols.GetDataByShortCodeRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetDataByShortCodeResponse;
import cn.org.bjca.signet.component.core.callback.ResponseCallback;
import cn.org.bjca.signet.component.core.callback.ScanCallback;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.enums.QrGeneralType;

/**
 * 扫码解析
 *
 * parse qr code
 */
public class ScanCodeParser {

    private String scanText;
    private ScanCallback callback;
    private final SignetCoreApiActivity activity;

    public ScanCodeParser(SignetCoreApiActivity activity, String scanText, ScanCallback callback) {
        activity.showLoading();
        this.activity = activity;
        this.scanText = scanText;
        this.callback = callback;
    }

    // 解析
    // parse
    public void parse(){
        // Both substrings only need to be present somewhere in the text; their order is not
        // checked.
        if (scanText.contains("https://") && scanText.contains("longSignData=")) {
            int index = scanText.indexOf("longSignData=");
            // 13 is the length of "longSignData=", so the code is everything after the marker up
            // to the end of the text, including any later query parameters.
            String shortCode = scanText.substring(index + 13);
            if (shortCode.length() != 32) {
                callback.onError("","\u4e8c\u7ef4\u7801\u683c\u5f0f\u4e0d\u6b63\u786e");
            } else {
                requestSceneData(shortCode);
            }
        } else {
            // Text that can't be mapped to the bean yields null here, which is treated as a bad
            // format.
            ScanSignCodeBean signBean = JsonUtil.fromJson(scanText, ScanSignCodeBean.class);
            if (signBean == null){
                activity.finishWithError("","\u4e8c\u7ef4\u7801\u683c\u5f0f\u4e0d\u6b63\u786e");
                return;
            }
            if (TextUtils.isEmpty(signBean.getOperType())) {
                activity.finishWithError("","\u4e8c\u7ef4\u7801\u683c\u5f0f\u4e0d\u6b63\u786e");
                return;
            }
            // Only an exact-case "SignData" passes the bean's data on; every other non-empty
            // operType forwards the whole scanned text as a register code.
            if ("SignData".equals(signBean.getOperType())) {
                callback.onResult(QrGeneralType.SIGN_DATA,signBean.getData());
            } else {
                callback.onResult(QrGeneralType.REGISTER,scanText);
            }
        }
    }

    // 请求场景数据
    // request scene data
    private void requestSceneData(String shortCode){
        GetDataByShortCodeRequest getDataByShortCodeRequest = new GetDataByShortCodeRequest();
        getDataByShortCodeRequest.setServerName("");
        getDataByShortCodeRequest.setShortCode(shortCode);
        getDataByShortCodeRequest.setTransId("");
        HttpClient.sendRequest(activity, "/WechatAppletServer/applet/v1/getDataByShortCode", getDataByShortCodeRequest, GetDataByShortCodeResponse.class, new ResponseCallback<GetDataByShortCodeResponse>() {
            @Override
            public void onSuccess(GetDataByShortCodeResponse response) {
                // Status 200 marks success; any other status passes the server's message on with
                // an empty code.
                if (200 == response.getStatus()) {
                    // The scene field is itself a JSON string, so it is parsed a second time.
                    Scene scene = JsonUtil.fromJson(response.getData().getScene(), Scene.class);
                    switch (scene.getOperType()) {
                        case "AUTH_SIGN_JOB":
                            // Auth sign jobs are identified by their job id, while MSSP sign jobs
                            // carry their payload in the data field.
                            callback.onResult(QrGeneralType.SIGN_DATA,scene.getSignJobId());
                            break;
                        case "MSSP_SIGN_JOB":
                            callback.onResult(QrGeneralType.SIGN_DATA,scene.getData());
                            break;
                        case "MSSP_AUTH_CODE": {
                            // Wraps the auth code in the same JSON shape a directly scanned
                            // register code has, so the register handler receives one format
                            // either way.
                            String activeCode = "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"" + scene.getData() + "\"}";
                            callback.onResult(QrGeneralType.REGISTER,activeCode);
                            break;
                        }
                        default:
                            callback.onError("","\u4e8c\u7ef4\u7801\u683c\u5f0f\u4e0d\u6b63\u786e");
                    }

                } else {
                    callback.onError("",response.getMessage());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                callback.onError(errCode,errMsg);
            }
        });
    }
}
