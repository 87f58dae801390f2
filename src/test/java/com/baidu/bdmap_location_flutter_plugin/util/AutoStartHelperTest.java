/*
 * Tests AutoStartHelper's static methods against Robolectric shadows of ActivityManager,
 * PackageManager and Build. isServiceRunning is checked against a faked running-service list, and
 * getRomBrand against several brand strings. openAutoStartSettings is shown to open the
 * app-details screen until a launchable security activity is registered for the brand. The brand
 * is set before each call because the helper reads it from Build.
 */
package com.baidu.bdmap_location_flutter_plugin.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.baidu.bdmap_location_flutter_plugin.alive.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoStartHelperTest {

    /**
     * One application context serves every test, and the shadows configured on it hold the faked
     * system state.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    private void setBrand(String brand) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
    }

    /**
     * Pops the next started intent and requires it to be the app-details settings action with a
     * package URI for this app.
     */
    private void assertAppDetailsOpened() {
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.fromParts("package", context.getPackageName(), null), intent.getData());
    }

    /**
     * Only the class name in the faked list counts as running, and any other name returns false.
     */
    @Test
    public void isServiceRunningOnlyForListedService() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, LocationService.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        assertTrue(AutoStartHelper.isServiceRunning(context, LocationService.class.getName()));
        assertFalse(AutoStartHelper.isServiceRunning(context, "com.example.OtherService"));
    }

    @Test
    public void openAutoStartSettingsOpensAppDetailsOrTheBrandsSecurityApp() throws Exception {
        // With no vendor activity in the package manager, both brands fall back to app details,
        // and openAutoStartSettings still reports true.
        setBrand("Xiaomi");
        assertTrue(AutoStartHelper.openAutoStartSettings(context));
        assertAppDetailsOpened();

        setBrand("vivo");
        assertTrue(AutoStartHelper.openAutoStartSettings(context));
        assertAppDetailsOpened();

        // The activity is registered with a MAIN/LAUNCHER filter, and after that the same call
        // launches it instead of app details.
        ComponentName security = new ComponentName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(security);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(security, launcher);
        assertTrue(AutoStartHelper.openAutoStartSettings(context));
        assertEquals(security, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void getRomBrandMapsKnownRomsElseLowerCaseBrand() {
        setBrand("Xiaomi");
        assertEquals("xiaomi", AutoStartHelper.getRomBrand());
        // Some brand strings map to a different ROM name, while others are only lowercased.
        setBrand("HONOR");
        assertEquals("huawei", AutoStartHelper.getRomBrand());
        setBrand("OnePlus");
        assertEquals("oneplus", AutoStartHelper.getRomBrand());
    }
}
