/*
 * Builds the DeviceInfo sent in login and precheck requests from the Android id and build data.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;
import cn.org.bjca.signet.component.core.exception.SignetException;

public class DeviceInfoUtil {

    /** The Android id, or the build fingerprint where the device gives none. */
    public static String getDeviceId(Context context) {
        // ANDROID_ID can be null or empty; in that case the build fingerprint takes its place.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? Build.FINGERPRINT : androidId;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Throws SignetException 0x12200000 only when both the Android id and the build fingerprint
     * are empty. Otherwise it fills the device id and the device name.
     */
    public static DeviceInfo getDeviceInfo(Context context) throws SignetException {
        String deviceId = getDeviceId(context);
        if (TextUtils.isEmpty(deviceId)) {
            throw new SignetException("0x12200000", "无法获取设备标识");
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(deviceId);
        // The device name joins manufacturer and model with a space, for example "Acme X1".
        deviceInfo.setDeviceName(getDeviceName());
        return deviceInfo;
    }
}
