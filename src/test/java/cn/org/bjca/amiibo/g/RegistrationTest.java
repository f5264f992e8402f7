/*
 * Runs registration against the test server and checks both the result bundle and the stored
 * state. That state is the user's row in UserInfoStore plus the APP_POLICY and CURRENT_MSSP_ID
 * settings in ConfigUtil.
 */
package cn.org.bjca.amiibo.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RegistrationTest extends HostTestBase {

    @Test
    public void authCodeStoresNewUserThenFindsItKnown() {
        String code = "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"AC-1001\"}";
        // The first activation with AC-1001 gives RESULT_CODE 2114 and msspId U-1001, and it
        // stores the user's phone, name and a non-empty token.
        JsonObject r = assertOk(run(1003, "BUNDLE_KEY_ACTIVE_CODE", code));
        assertEquals(2114, r.get("RESULT_CODE").getAsInt());
        assertEquals("U-1001", r.get("USER_MSSPID").getAsString());
        Context c = RuntimeEnvironment.getApplication();
        UserInfoStore store = UserInfoStore.getInstance(c);
        assertEquals("13800001001", store.getUserInfo("U-1001", "_USER_PHONE"));
        assertEquals("张三", store.getUserInfo("U-1001", "_USER_NAME"));
        assertFalse(store.getUserInfo("U-1001", "_TOKEN").isEmpty());
        assertTrue(ConfigUtil.getValue(c, "APP_POLICY").contains("CP-RSA-SIGN"));
        assertEquals("U-1001", ConfigUtil.getValue(c, "CURRENT_MSSP_ID"));
        // Activating the same code again through the other entry returns 21140 for the same
        // msspId.
        r = assertOk(run(2201, "BUNDLE_KEY_ACTIVE_CODE", code));
        assertEquals(21140, r.get("RESULT_CODE").getAsInt());
        assertEquals("U-1001", r.get("USER_MSSPID").getAsString());
        // Waits for the flow's worker threads to finish so none of them runs into the next test.
        idleUntil(HostTestBase::taskThreadsEnded);
    }

    @Test
    public void userInfoRegistersKnownUserThroughSelfReg() {
        // Full user details for a user the server already knows go through self-registration and
        // give 2114.
        JsonObject r = assertOk(run(1012, "BUNDLE_KEY_USER_NAME", "张三", "BUNDLE_KEY_USER_CARDNUMBER", "110101199001011001",
                "BUNDLE_KEY_CARD_TYPE", "SF", "USER_MOBILE", "13800001001"));
        assertEquals(2114, r.get("RESULT_CODE").getAsInt());
        assertEquals("U-1001", r.get("USER_MSSPID").getAsString());
        // The returned register code is AC followed by exactly eight word characters.
        assertTrue(r.get("QR_GENERAL_REGISTERCODE").getAsString().matches("AC-\\w{8}"));
        // A different name and card number without a mobile number give 2025 rather than an error.
        r = assertOk(run(1012, "BUNDLE_KEY_USER_NAME", "某人", "BUNDLE_KEY_USER_CARDNUMBER", "110101199912319999"));
        assertEquals(2025, r.get("RESULT_CODE").getAsInt());
    }
}
