/*
 * Returns a list of EnterPriseImage on success, or an error code and message on failure.
 */
package cn.org.bjca.signet.component.core.callback;

import cn.org.bjca.signet.component.core.bean.params.EnterPriseImage;
import java.util.List;

public interface SealCallback {
    void onError(String errCode, String errMsg);

    void onSuccess(List<EnterPriseImage> images);
}
