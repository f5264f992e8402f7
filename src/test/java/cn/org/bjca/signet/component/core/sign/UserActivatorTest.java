/*
 * Tests request 1010, which takes a name, an ID card number and three Base64 card images, and
 * request 1015, which returns the app config. An unknown person types a phone number and gets a
 * REGISTER activation code, which request 1003 then accepts. A known person gets FINDBACK with
 * their name and card number. A cancelled dialog, an empty name, or an info side that is not a
 * picture each end with an error. Request 1015 is also run while APP_ID is forced to an id the
 * server does not know.
 */
package cn.org.bjca.signet.component.core.sign;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

public class UserActivatorTest extends HostTestBase {

    /**
     * Encodes a blank w-by-h RGB image as JPEG and returns it Base64-encoded, the form the image
     * extras take.
     */
    private static String jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Starts request 1010 with an 8-by-8 head image and a 40-by-30 flag side. Only the info side
     * varies, so tests can pass an oversize or broken picture.
     */
    private static SignetCoreApiActivity activate(String name, String idCard, String front) throws Exception {
        return launch(1010, "USER_NAME", name, "USER_ID_CARD_NUMBER", idCard, "USER_ID_CARD_HEAD_IMGBASE64", jpeg(8, 8),
                "USER_ID_CARD_INFOSIDE_IMGBASE64", front, "USER_ID_CARD_FLAGSIDE_IMGBASE64", jpeg(40, 30));
    }

    @Test
    public void newUserSelfRegistersThenRegistersWithTheCode() throws Exception {
        SignetCoreApiActivity a = activate("测试", "110101200001015555", jpeg(1100, 110));
        // The phone number typed here must come back as USER_MOBILE once the activation code is
        // registered.
        answer(a, "13900000000");
        JsonObject r = assertOk(await(a));
        assertEquals("REGISTER", r.get("TYPE").getAsString());
        // The 1100-pixel-wide info side is saved as TEMP_USER_IDCARD_INFOSIDE.jpg, scaled down to
        // 1024 pixels wide.
        assertEquals(1024, ImageIO.read(new File(a.getFilesDir(), "TEMP_USER_IDCARD_INFOSIDE.jpg")).getWidth());
        // The activation code returned in DATA is fed straight into request 1003.
        JsonObject reg = assertOk(run(1003, "BUNDLE_KEY_ACTIVE_CODE", r.get("DATA").getAsString()));
        assertEquals(2114, reg.get("RESULT_CODE").getAsInt());
        assertEquals("测试", reg.get("USER_NAME").getAsString());
        assertEquals("13900000000", reg.get("USER_MOBILE").getAsString());
    }

    @Test
    public void knownUserCancelRefusedUploadAndBadPicture() throws Exception {
        JsonObject r = assertOk(await(activate("张三", "110101199001011001", jpeg(40, 30))));
        assertEquals("FINDBACK", r.get("TYPE").getAsString());
        assertEquals("张三", r.get("DATA").getAsString());
        assertEquals("110101199001011001", r.get("EXTRA").getAsString());
        SignetCoreApiActivity a = activate("测试", "110101200001015555", jpeg(40, 30));
        // For the new user, declining the dialog cancels with 0x11000001.
        press(awaitDialog(a), AlertDialog.BUTTON_NEGATIVE);
        assertError(await(a), "0x11000001");
        // An empty name is refused with 0x80000000 and a message about the name field.
        Outcome refused = await(activate("", "1", jpeg(40, 30)));
        assertError(refused, "0x80000000");
        assertEquals("name 为空", refused.errMsg);
        // An info side that is not a picture fails with 0x12200000.
        assertError(await(activate("测试", "1", "x")), "0x12200000");
    }

    @Test
    public void appConfig() {
        // Request 1015 takes no extras and returns the config JSON as a string in DATA.
        JsonObject r = assertOk(run(1015));
        assertEquals("APP_CONFIG", r.get("TYPE").getAsString());
        assertEquals("Stand-in App One", JsonUtil.fromJson(r.get("DATA").getAsString(), JsonObject.class).get("appName").getAsString());
    }

    @Test
    public void unknownAppIdGetsTheServersError() {
        // the config the activity loads is rewritten to an app id the stand-in does not know
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("signet_config", 0);
        // The check on the current value stops the listener's own commit from triggering it again
        // without end. Any other value written to APP_ID is turned back into APP-NONE.
        SharedPreferences.OnSharedPreferenceChangeListener l = (sp, k) -> {
            if ("APP_ID".equals(k) && !"APP-NONE".equals(sp.getString(k, ""))) sp.edit().putString(k, "APP-NONE").commit();
        };
        p.registerOnSharedPreferenceChangeListener(l);
        Outcome o = run(1015);
        // The listener is removed right after the request, so the rewrite affects only that one
        // run.
        p.unregisterOnSharedPreferenceChangeListener(l);
        // The server's error code comes back with its message, which names the unknown id.
        assertError(o, "0x80000001");
        assertEquals("应用不存在: APP-NONE", o.errMsg);
    }
}
