/*
 * Reply to the finish step that returns the resulting SignDataInfos list along with the inherited
 * error fields.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import java.util.List;

public class SignFinishResponse extends MsspResponseBase {
    private List<SignDataInfos> signDataInfos;

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }
}
