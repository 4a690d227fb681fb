package intercom.intercomsdk.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import intercom.intercomsdk.utilities.Utils;

import java.util.HashMap;

/**
 * Describes the device and the host app to the users end point.
 */
public class DeviceData {

    /**
     * @param context Context of the host app
     * @return platform, OS version, device model, the host app's version and the device id, or
     * null when the host app's package info can't be read
     */
    public static HashMap<String, Object> generateDeviceData(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        HashMap<String, Object> deviceData = new HashMap<>();
        deviceData.put("platform", "Android");
        deviceData.put("os_version", Build.VERSION.RELEASE);
        deviceData.put("device_model", Build.MODEL);
        deviceData.put("app_version", packageInfo.versionName);
        deviceData.put("device_id", Utils.generateDeviceId(context));
        return deviceData;
    }
}
