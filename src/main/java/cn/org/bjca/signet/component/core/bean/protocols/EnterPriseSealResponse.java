/*
 * Server reply that holds a name and a list of EnterpriseSeal entries, plus the inherited errCode
 * and errMsg. Gson fills the private fields by reflection, so the class needs no setters.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.EnterpriseSeal;
import java.util.List;

public class EnterPriseSealResponse extends MsspResponseBase {
    private String name;
    private List<EnterpriseSeal> enterpriseSeal;

    public String getName() {
        return name;
    }

    public List<EnterpriseSeal> getEnterpriseSeal() {
        return enterpriseSeal;
    }
}
