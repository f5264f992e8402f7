/*
 * Holds an app's certificate policies as a list, read-only here.
 */
package cn.org.bjca.signet.component.core.bean.params;

import java.util.List;

public class AppPolicy {
    private List<CertPolicy> certPolicys;

    public List<CertPolicy> getCertPolicys() {
        return certPolicys;
    }
}
