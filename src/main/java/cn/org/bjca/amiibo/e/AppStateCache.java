package cn.org.bjca.amiibo.e;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * State of the current request, shared between the tasks and the activity that runs them.
 */
public class AppStateCache {

    public static final Map<String, String> tempData = Collections.synchronizedMap(new HashMap<>());
    public static final Map<String, Object> sessionData = Collections.synchronizedMap(new HashMap<>());
    public static final Map<String, String> userData = Collections.synchronizedMap(new HashMap<>());

    public static void reset() {
        tempData.clear();
        sessionData.clear();
        userData.clear();
    }
}
