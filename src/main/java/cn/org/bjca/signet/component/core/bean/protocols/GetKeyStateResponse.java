/*
 * Server reply that gives the key state and a lock time as strings. TimeFormatUtil can render the
 * lock time if it holds epoch milliseconds.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class GetKeyStateResponse extends MsspResponseBase {
    private String state;
    private String lockTime;

    public String getState() {
        return state;
    }

    public String getLockTime() {
        return lockTime;
    }
}
