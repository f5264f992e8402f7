/*
 * An enterprise's name together with its list of EnterPriseImage entries; both fields are
 * set-only.
 */
package cn.org.bjca.signet.component.core.bean.params;

import java.util.List;

public class EnterpriseResultInfo {
    private String gongsiname;
    private List<EnterPriseImage> value;

    public void setGongsiname(String gongsiname) {
        this.gongsiname = gongsiname;
    }

    public void setValue(List<EnterPriseImage> value) {
        this.value = value;
    }
}
