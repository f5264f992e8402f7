package cn.org.bjca.signet.component.core.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.db.UserInfoStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import standin.server.StandInServer;

public class SealLoaderTest extends HostTestBase {

    @Test
    public void loadsEachSealWithItsImageInOrder() throws Exception {
        String info = assertOk(run(1401, "MSSP_ID", registerWithCerts("AC-1001"))).get("enterPriseResultInfo").toString();
        assertEquals("{\"gongsiname\":\"示例科技有限公司\",\"value\":[{\"name\":\"公章\",\"imgurl\":"
                + "\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==\"},"
                + "{\"name\":\"合同专用章\",\"imgurl\":\"U0VBTC0wMDItSU1BR0U=\"}]}", info);
    }

    @Test
    public void refusalsAndALostServerFinishWithErrors() throws Exception {
        assertError(run(1401, "MSSP_ID", "U-0000"), "0x80002001");
        assertError(run(1401, "MSSP_ID", "U-1003"), "0x80005001");
        assertError(run(1401, "MSSP_ID", "U-1002"), "0x80005002");
        String id = registerWithCerts("AC-1001");
        UserInfoStore store = UserInfoStore.getInstance(RuntimeEnvironment.getApplication());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Field lock = StandInServer.class.getDeclaredField("state");
        lock.setAccessible(true);
        SignetCoreApiActivity activity;
        // the server holds the login until the launch is done; then main tasks run one at a time until the login has run, then until the seal list is back
        synchronized (lock.get(server)) {
            activity = launch(1401, "MSSP_ID", id);
        }
        long end = System.currentTimeMillis() + 20000;
        while (store.getUserInfo(id, "_HANDWRITE_IMG") == null || main.isIdle()) {
            assertTrue(System.currentTimeMillis() < end);
            if (store.getUserInfo(id, "_HANDWRITE_IMG") == null && !main.isIdle()) main.runOneTask();
            else Thread.sleep(5);
        }
        server.stop();
        assertError(await(activity), "");
    }
}
