/*
 * Checks the reachability step that comes before registration: with the test server up, the flow
 * goes on to precheck, and with it stopped, the flow ends in the network error.
 */
package cn.org.bjca.amiibo.g;

import static org.junit.Assert.assertEquals;

import cn.org.bjca.signet.component.core.HostTestBase;

import org.junit.Test;

public class NetworkCheckTaskTest extends HostTestBase {

    @Test
    public void reachableServerLetsRegistrationGoOnToPrecheck() {
        // Only m2/precheck refuses an unknown code, so this error shows that the check passed.
        Outcome outcome = run(1003, "BUNDLE_KEY_ACTIVE_CODE", "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"NO-SUCH\"}");
        assertError(outcome, "0x80001009");
    }

    @Test
    public void closedPortFinishesWithNetworkError() {
        // Stopping the server closes its port, so the socket connect is refused.
        server.stop();
        Outcome outcome = run(1003, "BUNDLE_KEY_ACTIVE_CODE", "AC-1001");
        // Same code as HttpClient's NETWORK_ERROR. The message is compared in full, with no cause
        // text after it.
        assertError(outcome, "0x18000002");
        assertEquals("网络不可用，请检查网络设置", outcome.errMsg);
    }
}
