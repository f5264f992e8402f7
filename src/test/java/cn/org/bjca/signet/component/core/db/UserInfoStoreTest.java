/*
 * Checks the user table kept by UserInfoStore for a user registered through request 1003. A value
 * written under _RANDOM_PIN must be stored in SQLite in a different form from what getUserInfo
 * returns. Column names the store does not accept must neither update nor read anything. A second
 * addUser for the same id must leave the existing row and its values in place.
 */
package cn.org.bjca.signet.component.core.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import cn.org.bjca.signet.component.core.HostTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserInfoStoreTest extends HostTestBase {

    @Test
    public void registeredUserKeepsRowRandomEncryptedAndOnlyAllowedFields() throws Exception {
        String id = assertOk(run(1003, "BUNDLE_KEY_ACTIVE_CODE", "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"AC-1001\"}")).get("USER_MSSPID").getAsString();
        Context ctx = RuntimeEnvironment.getApplication();
        UserInfoStore store = UserInfoStore.getInstance(ctx);
        String phone = store.getUserInfo(id, "_USER_PHONE");
        assertFalse(phone.isEmpty());
        store.updateUserInfo(id, "_RANDOM_PIN", "random-value");
        // Queries SQLite directly, not through the store, so the assertion sees the stored form of
        // the column rather than the decoded value.
        try (Cursor raw = UserInfoDbHelper.getInstance(ctx).getReadableDatabase().rawQuery("SELECT _RANDOM_PIN FROM userinfos WHERE _MSSP_ID=?", new String[]{id})) {
            assertTrue(raw.moveToFirst());
            assertNotEquals("random-value", raw.getString(0));
        }
        assertEquals("random-value", store.getUserInfo(id, "_RANDOM_PIN"));
        // a name outside the allowed set would rewrite _USER_NAME and _USER_PHONE if spliced into the SQL
        store.updateUserInfo(id, "_USER_NAME=_TOKEN,_USER_PHONE", "x");
        assertEquals(phone, store.getUserInfo(id, "_USER_PHONE"));
        // An SQL expression passed as a column name must read as an empty string, not as the phone
        // number.
        assertEquals("", store.getUserInfo(id, "upper(_USER_PHONE)"));
        store.addUser(id);
        assertEquals("random-value", store.getUserInfo(id, "_RANDOM_PIN"));
        assertFalse(store.getUserInfo(id, "_TOKEN").isEmpty());
    }
}
