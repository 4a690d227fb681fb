package intercom.intercomsdk.utilities;

import android.content.Context;
import android.os.Build;

import intercom.intercomsdk.credentialstore.CredentialStore;

import java.util.UUID;

public class Utils {

    /**
     * @param context Context to use
     * @return the stored device id, or a new random one that is stored from now on
     */
    public static String generateDeviceId(Context context) {
        String deviceId = CredentialStore.getDeviceId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            CredentialStore.setDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * @return whether the Messenger can run here: it needs View.animate, from API 12
     */
    public static boolean isMessagingSDKEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
