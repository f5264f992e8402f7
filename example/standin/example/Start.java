// The start: the host's part for running one request of the SDK under Robolectric against the stand-in server.
package standin.example;

import android.app.AlertDialog;
import android.widget.EditText;

import cn.org.bjca.signet.component.core.HostTestBase;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * mvn -B -q test -Dtest=Start -Dcode=REQ_CODE [-Dextra.KEY=VALUE ...] [-Dinput=TEXT] [-Dregister=AUTH_CODE]
 * launches SignetCoreApiActivity with the request code and extras, types the input into each dialog
 * that asks for text (the others are confirmed), and prints the result. With -Dregister the user of
 * that auth code is registered first, given an RSA and an SM2 certificate, and passed as MSSP_ID.
 */
public class Start extends HostTestBase {

    @Test
    public void start() throws Exception {
        List<String> extras = new ArrayList<>();
        if (System.getProperty("register") != null) {
            extras.add("MSSP_ID");
            extras.add(registerWithCerts(System.getProperty("register")));
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("extra.")) {
                extras.add(key.substring("extra.".length()));
                extras.add(System.getProperty(key));
            }
        }
        SignetCoreApiActivity activity = launch(Integer.getInteger("code"), extras.toArray(new String[0]));
        for (AlertDialog dialog = nextDialog(activity); dialog != null; dialog = nextDialog(activity)) {
            if (((ShadowAlertDialog) shadowOf(dialog)).getView() instanceof EditText) {
                answerShown(dialog, System.getProperty("input", ""));
            } else {
                press(dialog, AlertDialog.BUTTON_POSITIVE);
            }
        }
        System.out.println("RESULT " + await(activity));
    }
}
