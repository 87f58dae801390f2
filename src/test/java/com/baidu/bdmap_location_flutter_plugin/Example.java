/*
 * Drives LocationService and AutoStartHelper under Robolectric and prints what they produce
 * instead of asserting it. The service is created and started with a stubbed media duration, and
 * its foreground notification is printed. Each address from the address property is then passed
 * through the service's binder, and the notification is printed again after each one. Next, a
 * faked running-service list and a brand read from the brand property are used to exercise the
 * helper's checks and the settings screen it opens. Finally, the service is destroyed and the
 * output reports whether its notification was cleared.
 */
package com.baidu.bdmap_location_flutter_plugin;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.baidu.bdmap_location_flutter_plugin.alive.LocationService;
import com.baidu.bdmap_location_flutter_plugin.util.AutoStartHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands for Android and does the host's part, no more.
 * mvn -q test -Dtest=Example -Daddress=地址1,地址2 -Dbrand=vivo
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Looks up the posted notification by the same id the service uses and prints its title and
     * text extras.
     */
    private static void print(NotificationManager manager) {
        Notification notification = shadowOf(manager).getNotification(33554432);
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void run() {
        // the device's decoder: the silent clip lasts 1 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Runs create before startCommand (flags 0, start id 1), which follows the lifecycle order
        // a device uses.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        LocationService service = controller.get();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        print(manager);

        // The binder returned by onBind is cast to AddressBinder, which is the only route for
        // feeding addresses in.
        LocationService.AddressBinder binder = (LocationService.AddressBinder) service.onBind(new Intent(service, LocationService.class));
        String addresses = System.getProperty("address");
        // When -Daddress is absent, the loop runs once with null so the failure text is printed;
        // with -Daddress=A,B it delivers A, then B.
        for (String address : addresses == null ? new String[]{null} : addresses.split(",")) {
            binder.deliverAddress(address);
            print(manager);
        }

        // the system's list of running services
        Application app = RuntimeEnvironment.getApplication();
        // A single RunningServiceInfo that names LocationService becomes the whole list the shadow
        // ActivityManager reports.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LocationService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        System.out.println("isServiceRunning: " + AutoStartHelper.isServiceRunning(app, LocationService.class.getName()));

        // the phone's brand
        String brand = System.getProperty("brand", "xiaomi");
        // Brand and manufacturer get the same value, so Build.BRAND and Build.MANUFACTURER agree
        // whichever one the helper reads.
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
        System.out.println("getRomBrand: " + AutoStartHelper.getRomBrand());
        AutoStartHelper.openAutoStartSettings(app);
        // getNextStartedActivity pops the intent the shadow application recorded, and toUri(0)
        // prints its action, data and component.
        System.out.println("opened: " + shadowOf(app).getNextStartedActivity().toUri(0));

        controller.destroy();
        // After destroy, a null lookup for the notification id prints true.
        System.out.println("notification gone: " + (shadowOf(manager).getNotification(33554432) == null));
    }
}
