/*
 * Drives the registration flow against the test server and checks the error code and message for
 * each refusal. It also checks which userType each operType sends, by recording the request
 * bodies.
 */
package cn.org.bjca.amiibo.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.org.bjca.signet.component.core.HostTestBase;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistrationErrorsTest extends HostTestBase {

    /**
     * Wraps a code in the version 2.0 JSON form with the given operType, for example
     * {"version":"2.0","operType":"ActiveUser","data":"AC-2001"}.
     */
    private static String code(String operType, String code) {
        return "{\"version\":\"2.0\",\"operType\":\"" + operType + "\",\"data\":\"" + code + "\"}";
    }

    @Test
    public void standInRefusals() {
        // a raw code reaches precheck as no code at all, which the server calls a bad request
        Outcome o = run(1005, "BUNDLE_KEY_ACTIVE_CODE", "AC-1001");
        assertError(o, "0x12200000");
        assertEquals("异常:服务异常,请检查激活码或用户信息等参数是否正确", o.errMsg);
        // A wrapped ActiveUser code with data AC-2001 is refused with 0x81200002.
        assertError(run(1081, "BUNDLE_KEY_ACTIVE_CODE", code("ActiveUser", "AC-2001")), "0x81200002");
        // A name and card number with no mobile number fail with 0x12200000 and the empty-field
        // message.
        o = run(1012, "BUNDLE_KEY_USER_NAME", "张三", "BUNDLE_KEY_USER_CARDNUMBER", "110101199001011001");
        assertError(o, "0x12200000");
        assertEquals("姓名、证件号或手机号为空", o.errMsg);
    }

    @Test
    public void otherServerAnswersAndUserType() throws Exception {
        // A CopyOnWriteArrayList because the fake server adds bodies on its own threads while the
        // test reads them.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // A one-element array lets the server lambda see later reassignments of the precheck
        // reply.
        String[] precheck = {"{\"errCode\":\"0x80000001\",\"errMsg\":\"no app\"}"};
        // Every path other than precheck answers errCode 0x8000FFFF, so any flow that gets past
        // precheck fails at the next call.
        fakeServer(path -> path.endsWith("/precheck") ? precheck[0] : "{\"errCode\":\"0x8000FFFF\"}", bodies);
        Outcome o = run(1003, "BUNDLE_KEY_ACTIVE_CODE", code("ActiveUser", "AC-1001"));
        // A precheck error comes back as 0x81100002, carrying the server's errMsg unchanged.
        assertError(o, "0x81100002");
        assertEquals("no app", o.errMsg);
        // With precheck now passing, each run reaches exactly one more request, which fails with
        // 0x81200001.
        precheck[0] = "{\"errCode\":\"0\",\"result\":\"AUTHCODE_RIGHT\"}";
        // Only "ActiveUser" maps to PERSONAL; both enterprise forms, including the one that starts
        // with a lowercase letter, map to ENTERPRISE.
        for (String type : new String[]{"ActiveEnterprise", "activeEnterpriseOperator", "ActiveUser"}) {
            // Cleared so that each round counts only its own two requests.
            bodies.clear();
            assertError(run(1003, "BUNDLE_KEY_ACTIVE_CODE", code(type, "AC-1001")), "0x81200001");
            String userType = "\"userType\":\"" + (type.equals("ActiveUser") ? "PERSONAL" : "ENTERPRISE") + "\"";
            assertEquals(2, bodies.size());
            // The precheck body and the following body must both carry the same userType.
            assertTrue(bodies.toString(), bodies.get(0).contains(userType) && bodies.get(1).contains(userType));
        }
    }
}
