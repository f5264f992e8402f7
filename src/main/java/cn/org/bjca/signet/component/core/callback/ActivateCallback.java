/*
 * Reports an activation as an ActivateType with data and extra text, or else as an error code and
 * message.
 */
package cn.org.bjca.signet.component.core.callback;

import cn.org.bjca.signet.component.core.enums.ActivateType;

public interface ActivateCallback {
    void onError(String errCode, String errMsg);

    void onActivate(ActivateType type, String data, String extra);
}
