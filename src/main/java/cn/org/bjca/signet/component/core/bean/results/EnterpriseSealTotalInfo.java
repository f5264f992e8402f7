/*
 * Result that wraps one EnterpriseResultInfo. It only has a setter, and it shares the empty
 * SignetBaseResult base.
 */
package cn.org.bjca.signet.component.core.bean.results;

import cn.org.bjca.signet.component.core.bean.params.EnterpriseResultInfo;

public class EnterpriseSealTotalInfo extends SignetBaseResult {
    private EnterpriseResultInfo enterPriseResultInfo;

    public void setEnterPriseResultInfo(EnterpriseResultInfo enterPriseResultInfo) {
        this.enterPriseResultInfo = enterPriseResultInfo;
    }
}
