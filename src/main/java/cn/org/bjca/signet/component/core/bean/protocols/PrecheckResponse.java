/*
 * Precheck reply whose result string is AUTHCODE_RIGHT in the tests' successful answer.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class PrecheckResponse extends MsspResponseBase {
    private String result;

    public String getResult() {
        return result;
    }
}
