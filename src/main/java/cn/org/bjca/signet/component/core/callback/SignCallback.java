/*
 * Gives the signed SignDataInfos together with the cert and PIN used, or an error code and
 * message.
 */
package cn.org.bjca.signet.component.core.callback;

import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import java.util.List;

public interface SignCallback {
    void onError(String errCode, String errMsg);

    void onSuccess(List<SignDataInfos> dataInfos, String cert, String pin);
}
