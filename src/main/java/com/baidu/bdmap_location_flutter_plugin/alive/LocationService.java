/*
 * Runs as a foreground service that shows one persistent notification and keeps replaying a silent
 * audio clip. onCreate sets up the binder, the media player, the handler and the notification, in
 * that order. onStartCommand starts playback unless a replay message (what 1354) is already
 * queued, and each playback start queues another one 20 seconds later, so the cycle repeats until
 * onDestroy removes the pending message and stops the player. Bound clients call
 * AddressBinder.deliverAddress to rewrite the notification with the current time and address.
 * Every post uses id 33554432, so updates replace the same notification.
 */
package com.baidu.bdmap_location_flutter_plugin.alive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.baidu.bdmap_location_flutter_plugin.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationService extends Service {

    private static final String TAG = LocationService.class.getSimpleName();

    /**
     * Kept after the first post so updateNotificationText can change only the title and text and
     * rebuild the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Handler handler;

    private AddressBinder binder;

    /**
     * Plays the raw resource silent; null when creation failed, and every use checks for that.
     */
    private MediaPlayer mediaPlayer;


    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            return null;
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "onCreate");
        binder = new AddressBinder();
        // MediaPlayer.create returns null on failure; the service then still runs, just without
        // playback, and onStartCommand retries the creation.
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silent);
        // The handler must exist before onStartCommand runs, because that method queries it for a
        // pending 1354 message.
        initHandler();
        showForegroundNotification();
    }

    /**
     * Handed to clients from onBind; its method runs the notification update inside this service
     * instance.
     */
    public class AddressBinder extends Binder {
        /** 传递进来的地址，设置到通知栏 **/
        public void deliverAddress(String address) {
            if (address == null) {
                // A null address still updates the notification, with a fixed message asking the
                // user to check GPS and network.
                address = "获取地址失败,请检查GPS及网络";
            }
            Log.e(TAG, "address: " + address);
            updateNotificationText(address);
        }
    }

    @Override
    public void onDestroy() {
        Log.w("onDestroy", "-------- onDestroy: LocationService destroy -----------");
        if (notificationManager != null) {
            // Cancels the notification posted under the shared id before leaving the foreground
            // state.
            notificationManager.cancel(33554432);
        }
        stopForeground(true);// true 删除通知
        // Removing the queued 1354 message first keeps the handler from restarting the player
        // after it is stopped.
        stopSilentPlayback();
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 该值会决定 Service 在被系统强制关闭之后是否继续存活，并接收其他的启动指令，而不是继续驻足于内存中（系统调用 onStartCommand() 或含有START_STICKY的flags返回时也可能会重启服务的，e.g. 系统重启等）
        // START_STICKY - 如果Service进程被Kill掉，保留Service的状态为开始状态，但不保留递送的Intent对象
        // START_STICKY_COMPATIBILITY：START_STICKY的兼容版本，但不保证服务被kill后一定能重启。
        // START_NOT_STICKY - 如果Service进程被kill掉，不会自动重启该Service。
        Log.e(TAG, "-------- onStartCommand: LocationService start --------");
        // Re-creates missing objects so a start command can recover, for example when
        // MediaPlayer.create returned null in onCreate.
        if (binder == null) {
            binder = new AddressBinder();
        }
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silent);
        }
        // A pending 1354 message means a replay chain is already running; starting again would add
        // a second chain. Example: two start commands 5 seconds apart, where the second sees the
        // queued message and skips playback.
        final boolean isStartSilentWork = !handler.hasMessages(1354);
        if (isStartSilentWork) {
            startSilentPlayback();
        }
        return START_STICKY;
    }

    /**
     * 该回调会在系统内存紧张的时候触发
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Android O 强制添加前台任务通知栏常驻
     */
    private void showForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Returning here leaves notificationBuilder null, so startForeground is never called
            // and later address updates do nothing.
            if(notificationManager == null){
                return;
            }
            String NOTIFICATION_CHANNEL_ID = "redPony_location";
            String channelName = "前台通知";
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription("获取定位的前台通知");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id must match the channel created above; NotificationCompat ignores it
        // before Android O.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "redPony_location");
        notificationBuilder.setSmallIcon(R.mipmap.launcher_icon);
        notificationBuilder.setContentTitle("小红马找货");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentText("运输中，正在获取当前位置");
        // Secret visibility keeps the notification off the lock screen.
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        // Posting and startForeground share the id, so both refer to one notification that
        // updateNotificationText later replaces.
        notificationManager.notify(33554432, notificationBuilder.build());
        startForeground(33554432, notificationBuilder.build());
    }

    private void initHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            // The Handler binds to the looper of the calling thread, here the main thread from
            // onCreate, so replays run there.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Only message 1354 restarts playback, and only while a player exists;
                    // returning true marks every message as handled.
                    if (message.what == 1354 && mediaPlayer != null) {
                        Log.d(TAG, "handleMessage: 启动后台播放音乐");
                        startSilentPlayback();
                    }
                    return true;
                }
            });
        }
    }

    private void startSilentPlayback() {
        if (mediaPlayer != null) {
            Log.d(TAG, "启动后台播放音乐");
            // Each call schedules exactly one follow-up message, so the loop continues every 20
            // seconds for as long as the messages keep arriving.
            mediaPlayer.start();
            // 1354: 20 秒后再次启动静音播放的消息
            handler.sendEmptyMessageDelayed(1354, 20000);
        }
    }

    private void stopSilentPlayback() {
        if (handler != null) {
            handler.removeMessages(1354);
        }
        if (mediaPlayer != null) {
            Log.d(TAG, "关闭后台播放音乐");
            mediaPlayer.stop();
        }
    }

    private void updateNotificationText(String loc) {
        Date date = new Date();
        // The title becomes the update time to the minute, and the text gets a fixed location
        // label before the address.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String title = simpleDateFormat.format(date);
        String location = "当前位置: " + loc;
        Log.e(TAG, " location text : " + location);
        // The builder is null when showForegroundNotification returned early, in which case this
        // update is dropped.
        if (notificationBuilder != null) {
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(location);
            if (notificationManager != null) {
                notificationManager.notify(33554432, notificationBuilder.build());
            }
        }

    }

}
