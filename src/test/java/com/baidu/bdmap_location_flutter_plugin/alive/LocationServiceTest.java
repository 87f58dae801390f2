/*
 * Tests LocationService under Robolectric, with each test getting a fresh service built in the
 * @Before method. The tests check the foreground notification and channel, replay of the 1 s
 * silent clip every 20 s, rewriting of the notification when the binder receives an address, and
 * cleanup on destroy. The private fields mediaPlayer and handler are read by reflection, so
 * renaming them in the service breaks these tests. Timing is driven by idling the main looper
 * instead of waiting in real time.
 */
package com.baidu.bdmap_location_flutter_plugin.alive;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Reassigned before every test so no service state leaks between tests.
     */
    private ServiceController<LocationService> controller;
    private LocationService service;
    private NotificationManager notificationManager;

    /**
     * The media info provider is installed before the service is built so the player it sets up
     * reports a 1000 ms duration.
     */
    @Before
    public void startService() {
        // the device decodes the clip: here it lasts 1 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        service = controller.get();
        notificationManager = service.getSystemService(NotificationManager.class);
    }

    /**
     * Returns null once the notification with this id has been cancelled, which the destroy test
     * relies on.
     */
    private Notification notification() {
        return shadowOf(notificationManager).getNotification(33554432);
    }

    private static String extra(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /**
     * getServiceInfo throws NameNotFoundException when the service is missing from the manifest,
     * hence the throws clause.
     */
    @Test
    public void startPostsForegroundNotificationAndReplaysSilentClipEvery20Seconds() throws Exception {
        // declared in the manifest, so Android can start it
        service.getPackageManager().getServiceInfo(new ComponentName(service, LocationService.class), 0);
        Notification notification = notification();
        assertNotNull(notificationManager.getNotificationChannel("redPony_location"));
        assertEquals("redPony_location", notification.getChannelId());
        assertEquals("小红马找货", extra(notification, Notification.EXTRA_TITLE));
        assertEquals("运输中，正在获取当前位置", extra(notification, Notification.EXTRA_TEXT));
        assertEquals(33554432, shadowOf(service).getLastForegroundNotificationId());

        MediaPlayer player = getField(service, "mediaPlayer");
        assertTrue(player.isPlaying());
        // The clip starts at time 0 and ends after 1 s, so at 19 s it is still stopped; one more
        // second reaches 20 s, when the handler starts it again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(player.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.isPlaying());
    }

    @Test
    public void deliveredAddressBecomesNotificationTextUnderTheTime() {
        // An empty Intent is enough here, since onBind's result does not depend on the intent's
        // contents in this test.
        LocationService.AddressBinder binder = (LocationService.AddressBinder) service.onBind(new Intent());
        binder.deliverAddress("北京市海淀区上地十街10号");
        assertEquals("当前位置: 北京市海淀区上地十街10号", extra(notification(), Notification.EXTRA_TEXT));
        // After an address arrives, the title becomes a timestamp of four-digit year, then month,
        // day, hour and minute.
        assertTrue(extra(notification(), Notification.EXTRA_TITLE).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

        // A null address produces the same prefix followed by the failure message, not an
        // exception.
        binder.deliverAddress(null);
        assertEquals("当前位置: 获取地址失败,请检查GPS及网络", extra(notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void destroyCancelsNotificationAndStopsPlayback() {
        MediaPlayer player = getField(service, "mediaPlayer");
        Handler handler = getField(service, "handler");
        // as on a device, a call in the wrong state puts the player in its error state
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.destroy();
        assertNull(notification());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(player.isPlaying());
        // No replay message with this what value may stay queued, or the clip would restart after
        // destroy.
        assertFalse(handler.hasMessages(1354));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }
}
