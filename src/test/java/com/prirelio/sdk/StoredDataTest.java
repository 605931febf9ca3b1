package com.prirelio.sdk;

import android.provider.Settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device code that the API calls send, saved as "device_uuid". */
public class StoredDataTest extends SdkTestCase {

    @Test
    public void theDeviceCodeIsTheAndroidIdAndStaysAsSaved() {
        assertEquals("not_avail", SharedDataManager.getSharedStringData(app, "device_uuid"));
        assertEquals("a1b2c3d4e5f60718", Const.getDeviceUuid(app));
        assertEquals("a1b2c3d4e5f60718", SharedDataManager.getSharedStringData(app, "device_uuid"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff000011112222");
        assertEquals("a1b2c3d4e5f60718", Const.getDeviceUuid(app));
    }

    @Test
    public void withoutAnAndroidIdOrWifiAddressACustomCodeIsMadeOnceAndKept() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");

        String code = Const.getDeviceUuid(app);
        assertTrue(code, code.startsWith("CUSTOM_DEVICE_UUID_+"));
        assertEquals(code, Const.getDeviceUuid(app));
        assertEquals(code, SharedDataManager.getSharedStringData(app, "device_uuid"));

        SharedDataManager.clearSharedAllData(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String withoutId = Const.getDeviceUuid(app);
        assertFalse(withoutId.isEmpty());
        assertEquals(withoutId, SharedDataManager.getSharedStringData(app, "device_uuid"));
    }
}
