/*
 * Registers activation code AC-1001 through request 1003, then sends verification requests 1083 to
 * 1085 through HostTestBase.run and checks the RESULT_CODE, certificate list or error each one
 * returns.
 */
package cn.org.bjca.amiibo.g;

import static org.junit.Assert.assertEquals;

import cn.org.bjca.signet.component.core.HostTestBase;

import com.google.gson.JsonObject;

import org.junit.Test;

public class VerifyCertTest extends HostTestBase {

    /**
     * The user id goes in as MSSP_ID and the algorithm as BUNDLE_KEY_REQ_VERIFY_ALGO, and the
     * outcome is read only once the activity has finished.
     */
    private static Outcome verify(int reqCode, String msspId, String algo) {
        return run(reqCode, "MSSP_ID", msspId, "BUNDLE_KEY_REQ_VERIFY_ALGO", algo);
    }

    private static void register() {
        assertOk(run(1003, "BUNDLE_KEY_ACTIVE_CODE", "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"AC-1001\"}"));
    }

    @Test
    public void verifiedUserGetsCertList() {
        register();
        JsonObject result = assertOk(verify(1083, "U-1001", "SM2"));
        assertEquals(2110, result.get("RESULT_CODE").getAsInt());
        // The JSON array text is compared exactly, so both the order and the quoting of the two
        // ids matter.
        assertEquals("[\"CERT-U-1001-RSA\",\"CERT-U-1001-SM2\"]", result.get("USERCERT_LIST").toString());
        // Waits until no thread is inside a run method of this package, so the test does not end
        // while a task thread is still working.
        idleUntil(HostTestBase::taskThreadsEnded);
    }

    @Test
    public void refusedQueryGives2036AndOtherStatusesTheServerMessage() {
        register();
        assertEquals(2036, assertOk(verify(1084, "U-1002", "SM2")).get("RESULT_CODE").getAsInt());
        assertEquals(2036, assertOk(verify(1085, "U-9999", "SM2")).get("RESULT_CODE").getAsInt());
        // An empty algorithm gives RESULT_CANCELED with error code 0x12200000 and the message
        // checked below.
        Outcome outcome = verify(1085, "U-1001", "");
        assertError(outcome, "0x12200000");
        assertEquals("algo为空", outcome.errMsg);
    }
}
