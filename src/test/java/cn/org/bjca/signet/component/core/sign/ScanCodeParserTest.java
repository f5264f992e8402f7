/*
 * Exercises request 1090, which sorts a scanned text into a result TYPE and DATA. A JSON sign
 * request gives SIGN_DATA with its group id, and an activation JSON gives REGISTER with the whole
 * text. A short-code URL must resolve to one of those two. Plain text, JSON without operType and
 * short codes of the wrong length all fail with one shared message. A well-formed short code that
 * names nothing fails with a message of its own.
 */
package cn.org.bjca.signet.component.core.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.bjca.signet.component.core.HostTestBase;

import com.google.gson.JsonObject;

import org.junit.Test;

public class ScanCodeParserTest extends HostTestBase {

    private static final String SHORT = "https://qr.test/s?longSignData=";

    /**
     * Runs request 1090 on the text, requires success, and compares TYPE and DATA with the
     * expected strings.
     */
    private static void assertScan(String text, String type, String data) {
        JsonObject r = assertOk(run(1090, "SCAN_TEXT", text));
        assertEquals(type, r.get("TYPE").getAsString());
        assertEquals(data, r.get("DATA").getAsString());
    }

    @Test
    public void scannedCodeOfEachKind() {
        assertScan("{\"operType\":\"SignData\",\"data\":\"G-RSA-1\"}", "SIGN_DATA", "G-RSA-1");
        String active = "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"AC-1001\"}";
        assertScan(active, "REGISTER", active);
        assertScan(SHORT + "SCAUTHSIGNJOB0000000000000000001", "SIGN_DATA", "G-RSA-1");
    }

    @Test
    public void shortCodeScenesAndBadCodes() {
        assertScan(SHORT + "SCMSSPSIGNJOB0000000000000000002", "SIGN_DATA", "G-SM2-1");
        assertScan(SHORT + "SCMSSPAUTHCODE000000000000000003", "REGISTER", "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"AC-1003\"}");
        Outcome notJson = run(1090, "SCAN_TEXT", "not a code");
        assertError(notJson, "");
        assertTrue(notJson.errMsg.length() > 0);
        // JSON lacking operType, and a short code of 31 characters instead of the 32 used above,
        // must both give exactly the message that plain text gives.
        for (String text : new String[]{"{\"data\":\"G-RSA-1\"}", SHORT + "SCAUTHSIGNJOB000000000000000001"}) {
            Outcome o = run(1090, "SCAN_TEXT", text);
            assertError(o, "");
            assertEquals(notJson.errMsg, o.errMsg);
        }
        // "SC" plus 30 zeros has the 32-character length of a valid code but matches no job, so
        // the error is the not-found message rather than the generic one.
        Outcome unknown = run(1090, "SCAN_TEXT", SHORT + "SC" + "0".repeat(30));
        assertError(unknown, "");
        assertEquals("短码不存在", unknown.errMsg);
    }
}
