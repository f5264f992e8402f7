/*
 * Fetches an enterprise's seal list and each seal's image, then finishes the activity with the
 * company name and the images. start logs in through AutoLoginTask and hands the token to
 * fetchSeal, which asks for the seal list and passes it to loadSealImages. That method requests
 * the images one at a time with blocking calls on a new thread, so its results hop back to the UI
 * thread before the activity finishes. One EnterpriseResultInfo is shared by the callbacks: the
 * name is set first and the images last.
 */
package cn.org.bjca.signet.component.core.sign;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.EnterPriseImage;
import cn.org.bjca.signet.component.core.bean.params.EnterpriseResultInfo;
import cn.org.bjca.signet.component.core.bean.params.EnterpriseSeal;
import cn.org.bjca.signet.component.core.bean.protocols.EnterPriseSealImageRequest;
import cn.org.bjca.signet.component.core.bean.protocols.EnterPriseSealImageResponse;
import cn.org.bjca.signet.component.core.bean.protocols.EnterPriseSealRequest;
import cn.org.bjca.signet.component.core.bean.protocols.EnterPriseSealResponse;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealTotalInfo;
import cn.org.bjca.signet.component.core.callback.AccessTokenCallback;
import cn.org.bjca.signet.component.core.callback.ResponseCallback;
import cn.org.bjca.signet.component.core.callback.SealCallback;
import cn.org.bjca.signet.component.core.crypto.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 印章加载器,用以查询印章图片和印章详细信息
 *
 * loads enterprise seal details and seal images
 */
public class SealLoader {

    private final String msspId;
    private final SignetCoreApiActivity activity;

    /**
     * Shows the loading view at once; it stays up until one of the finish calls ends the activity.
     */
    public SealLoader(SignetCoreApiActivity activity, String msspId) {
        activity.showLoading();
        this.activity = activity;
        this.msspId = msspId;
    }

    // 请求印章详细信息
    private void fetchSeal(String accessToken){
        EnterPriseSealRequest enterPriseSealRequest = new EnterPriseSealRequest();
        enterPriseSealRequest.setAccessToken(accessToken);
        // Created before the request so that the name set in the seal-list callback and the images
        // set later land in the same object.
        EnterpriseResultInfo info = new EnterpriseResultInfo();
        HttpClient.sendRequest(activity, "m2/getenterpriseseal", enterPriseSealRequest, EnterPriseSealResponse.class, new ResponseCallback<EnterPriseSealResponse>() {
            @Override
            public void onSuccess(EnterPriseSealResponse sealResponse) {
                if ("0".equalsIgnoreCase(sealResponse.getErrCode())){
                    info.setGongsiname(sealResponse.getName());
                    // The same token is reused for every image request.
                    loadSealImages(accessToken, sealResponse.getEnterpriseSeal(),new SealCallback() {
                        @Override
                        public void onError(String errCode, String errMsg) {
                            // The image callbacks run on the worker thread, hence the hop to the
                            // UI thread before finishing.
                            activity.runOnUiThread(()-> activity.finishWithError(errCode,errMsg));
                        }

                        @Override
                        public void onSuccess(List<EnterPriseImage> enterPriseImages) {
                            activity.runOnUiThread(()->{
                                info.setValue(enterPriseImages);
                                EnterpriseSealTotalInfo sealTotalInfo = new EnterpriseSealTotalInfo();
                                sealTotalInfo.setEnterPriseResultInfo(info);
                                activity.finishWithResult(sealTotalInfo);
                            });
                        }
                    });
                } else {
                    activity.finishWithError(sealResponse.getErrCode(),sealResponse.getErrMsg());
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                activity.finishWithError(errCode,errMsg);
            }
        });
    }

    // 加载印章图片
    // load seal images
    private void loadSealImages(String accessToken, List<EnterpriseSeal> seals,SealCallback callback){
        // Written only by the worker thread and handed on after its loop ends, so no other thread
        // touches it meanwhile.
        List<EnterPriseImage> images = new ArrayList<>();
        new Thread(() -> {
            // Requests are sequential: seal n+1 is fetched only after seal n returns. An empty
            // list skips the loop and succeeds with no images.
            for (EnterpriseSeal seal : seals) {
                EnterPriseSealImageRequest sealImageRequest = new EnterPriseSealImageRequest();
                sealImageRequest.setAccessToken(accessToken);
                sealImageRequest.setImageID(seal.getImageID());
                EnterPriseSealImageResponse imageResponse = HttpClient.sendRequestSync(activity, "m2/getenterprisesealimage", sealImageRequest, EnterPriseSealImageResponse.class);
                // A null response ends the whole load with an empty code and message; images
                // already fetched are discarded.
                if(imageResponse == null) {
                    callback.onError("","");
                    return;
                }
                if ("0".equalsIgnoreCase(imageResponse.getErrCode())){
                    EnterPriseImage image = new EnterPriseImage();
                    image.setName(seal.getName());
                    image.setImgurl(imageResponse.getImage());
                    images.add(image);
                } else {
                    // The first failing seal stops the loop, so at most one error is reported.
                    callback.onError(imageResponse.getErrCode(),imageResponse.getErrMsg());
                    return;
                }
            }

            // The images keep the seal list's order, each named after its seal.
            callback.onSuccess(images);
        }).start();
    }

    // 开始加载
    // kick off loading
    public void start() {
        // Any login failure finishes the activity with the login's code and message.
        AutoLoginTask autoLoginTask = new AutoLoginTask(this.activity, this.msspId, new AccessTokenCallback() {
            @Override
            public void onSuccess(String accessToken) {
                fetchSeal(accessToken);
            }

            @Override
            public void onError(String errCode, String errMsg) {
                activity.finishWithError(errCode,errMsg);
            }
        });
        autoLoginTask.login();
    }
}
