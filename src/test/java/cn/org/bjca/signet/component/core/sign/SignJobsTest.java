/*
 * Runs the three signing requests end to end for a user registered with certificates. 1208 signs
 * one job after a typed PIN, echoes the PIN and cert, and leaves a token and handwriting image
 * stored for the user. 1209 signs every job of a data group and returns them in order with their
 * job and business ids. A signing failure ends 1209 with one error that stays unchanged. 1210
 * signs several groups and reports success as an empty object.
 */
package cn.org.bjca.signet.component.core.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignJobsTest extends HostTestBase {

    /**
     * Reads one column of the user as UserInfoStore decodes it.
     */
    private static String field(String msspId, String name) {
        return UserInfoStore.getInstance(RuntimeEnvironment.getApplication()).getUserInfo(msspId, name);
    }

    @Test
    public void challengeSignsAfterAutoLoginWithTypedPin() throws Exception {
        String id = registerWithCerts("AC-1001");
        SignetCoreApiActivity activity = launch(1208, "MSSP_ID", id);
        // Answers the request's prompt with the PIN, which the result later echoes as pin.
        answer(activity, "123456");
        JsonObject r = assertOk(await(activity));
        JsonObject job = r.getAsJsonArray("signDataInfos").get(0).getAsJsonObject();
        // The top-level signDataJobId must equal the first job's signDataJobID.
        assertEquals(job.get("signDataJobID").getAsString(), r.get("signDataJobId").getAsString());
        assertEquals("0", job.get("errCode").getAsString());
        assertFalse(job.get("signature").getAsString().isEmpty());
        assertEquals(field(id, "_RSA_SIGN_CERT"), r.get("cert").getAsString());
        assertEquals("123456", r.get("pin").getAsString());
        assertFalse(field(id, "_TOKEN").isEmpty());
        assertEquals("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", field(id, "_HANDWRITE_IMG"));
    }

    @Test
    public void dataGroupMergesServerResultsByJobId() throws Exception {
        String id = registerWithCerts("AC-1001");
        JsonObject r = assertOk(run(1209, "MSSP_ID", id, "SIGN_DATA_GROUP_ID", "G-RSA-1", "PIN", "123456"));
        JsonArray jobs = r.getAsJsonArray("signDataInfos");
        assertEquals(2, jobs.size());
        for (int i = 0; i < 2; i++) {
            JsonObject job = jobs.get(i).getAsJsonObject();
            // Jobs come back in group order, so index i has id J-RSA-1-(i+1) and business id
            // B-000(i+1). The first is J-RSA-1-1 with B-0001.
            assertEquals("J-RSA-1-" + (i + 1), job.get("signDataJobID").getAsString());
            assertEquals("B-000" + (i + 1), job.get("businessId").getAsString());
            assertEquals("0", job.get("errCode").getAsString());
            assertFalse(job.get("signature").getAsString().isEmpty());
        }
        assertEquals(field(id, "_RSA_SIGN_CERT"), r.get("cert").getAsString());
        assertEquals("123456", r.get("pin").getAsString());
        // a signing error ends the job: nothing unsigned goes to sign finish
        UserInfoStore.getInstance(RuntimeEnvironment.getApplication()).updateUserInfo(id, "_RSA_SIGN_CERT", "");
        SignetCoreApiActivity failed = launch(1209, "MSSP_ID", id, "SIGN_DATA_GROUP_ID", "G-RSA-1", "PIN", "123456");
        assertError(await(failed), "0x12200000");
        // Idles for two more seconds, then checks the outcome again: it must still be the same
        // error after any pending work has run.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertError(await(failed), "0x12200000");
    }

    @Test
    public void batchSignsEveryGroupAfterTypedPin() throws Exception {
        String id = registerWithCerts("AC-1001");
        SignetCoreApiActivity activity = launch(1210, "MSSP_ID", id, "SIGN_DATA_GROUP_IDS", "G-RSA-1,G-SM2-1,G-RSA-HASH");
        answer(activity, "123456");
        // Batch success carries no per-job data, only an empty JSON object.
        assertEquals("{}", assertOk(await(activity)).toString());
    }
}
