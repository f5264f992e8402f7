package cn.org.bjca.amiibo.b;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Constants shared by the tasks and the request codes that SignetCoreApiActivity runs.
 */
public class AppConstants {

    public static final String CLIENT_VERSION = "2.1.0";

    /** Request codes whose server is the soft-cert service. */
    public static final List<Integer> SOFT_CERT_REQ_CODES = Arrays.asList(1083, 1084, 1085);

    /** Server error codes of m2/regwithauthcode that the SDK reports under its own code. */
    public static final Map<String, String> ERR_CODE_MAP = Collections.singletonMap("0x80001010", "0x81200002");

    public static final int REQ_NETWORK_CHECK = 1001;
    public static final int REQ_ACTIVATE_ID_CARD = 1010;
    public static final int REQ_APP_CONFIG = 1015;
    public static final int REQ_SCAN = 1090;
    public static final int REQ_SIGN_DATA_GROUP = 1209;
    public static final int REQ_BATCH_SIGN = 1210;
    public static final int REQ_SEALS = 1401;
}
