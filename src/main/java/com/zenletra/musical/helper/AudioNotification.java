/*
 * Builds and posts one playback notification with a custom layout holding artwork, title and
 * play/pause, next and close buttons, each button firing a broadcast. showNotificationAsync loads
 * the artwork on a worker thread. It then uses the channel-based builder on API 26 and above, or
 * the legacy builder below that. Both post under one fixed id, so a new show replaces the previous
 * notification. The static latestShow counter is shared by every instance, so a stale post is
 * dropped even when it came from an older instance. Tapping the notification body relaunches
 * MainActivity the way the launcher would.
 */
package com.zenletra.musical.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.zenletra.musical.MainActivity;
import com.zenletra.musical.R;
import com.zenletra.musical.model.TrackObject;

import unnamed.ImageUtils;

/**
 * Builds the single playback notification. Its buttons broadcast the play/pause, next and close
 * actions that AudioPlayerServives registers for. onReceive has no body.
 */
public class AudioNotification extends BroadcastReceiver {
    /**
     * Used both as the id of the channel created on API 26+ and as the builder's channel, so the
     * two must stay equal.
     */
    private String channelId = "my_channel_id_102";
    /**
     * Static, so every instance posts and cancels the same notification; a new AudioNotification
     * made by the service still replaces or removes one posted by an earlier instance.
     */
    private static int notificationId = 102;
    /**
     * Bumped on the main thread by every show and by cancelNotification, for all instances. An
     * artwork thread posts only while its show is still the latest one, so a slow download can't
     * bring the notification back after a close or put back an older play/pause state. The check
     * and the post hold the class lock, as cancelNotification does, so no older post lands last.
     */
    private static volatile int latestShow;
    private NotificationManager notificationManager;
    private Context context;

    public AudioNotification(Context context) {
        // Keeps the application context, which outlives any activity or service that created this
        // object.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The bitmap is loaded on a new thread, so building and posting the notification never block
     * the caller. Each call starts its own thread, which keeps its bitmap to itself.
     */
    public void showNotificationAsync(final TrackObject track, final boolean isPlaying) {
        // Taken on the caller's thread before the worker starts, so call order decides which show
        // counts as the latest, not the order in which downloads finish.
        final int show = ++latestShow;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap iconBitmap = ImageUtils.loadBitmap(track.getArtworkUrl());
                // If ImageUtils cannot supply a bitmap for the artworkUrl, the bundled ic_audio
                // drawable is used, so the large icon is never null here.
                if (iconBitmap == null) {
                    iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_audio);
                }

                synchronized (AudioNotification.class) {
                    if (show != latestShow) return;
                    // Both branches run inside the lock, so the stale check and the notify happen
                    // as one step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        showOreoNotification(track, iconBitmap, isPlaying);
                    }else {
                        showLegacyNotification(track, iconBitmap, isPlaying);
                    }
                }
            }
        }).start();
    }

    /**
     * Creates the channel with IMPORTANCE_LOW, so the notification shows without sound. The
     * channel is registered again on every show with the current track title as its name, and the
     * platform accepts a repeated id as an update.
     */
    private void showOreoNotification(TrackObject track, Bitmap iconBitmap, boolean isPlaying) {
        // Repeats the caller's check so the API 26 NotificationChannel class is only touched where
        // it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, track.getTitle(), NotificationManager.IMPORTANCE_LOW);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(iconBitmap)
                    .setContentTitle(track.getTitle())
                    .setContentText(track.getTitle())
                    .setAutoCancel(false)
                    .setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shows
            // instead of stacking new ones.
            PendingIntent mainIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent nextIntent = new Intent("action.maudio.play.next");

            // All three button PendingIntents use request code 0, but their actions differ, so the
            // platform keeps them as separate intents. This play action is the one the service
            // maps to togglePlayPause.
            PendingIntent buttonPlayIntent = PendingIntent.getBroadcast(context, 0, new Intent("action.maudio.send.pause.INTENT_AUDIO_PLAY_THIS_POSITION"), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent buttonNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent closeIntent = new Intent("action.maudio.send.pause.close");
            PendingIntent buttonCloseIntent = PendingIntent.getBroadcast(context, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews mNotifyViews = new RemoteViews(context.getPackageName(), R.layout.audio_notification);
            // Never null when reached through showNotificationAsync; a direct caller passing null
            // leaves the layout's own image in place.
            if (iconBitmap != null)
                mNotifyViews.setImageViewBitmap(R.id.imageView1, iconBitmap);

            mNotifyViews.setTextViewText(R.id.tvTitle, track.getTitle());
            // The button shows the action it will perform: a pause icon while playing, a play icon
            // otherwise.
            mNotifyViews.setImageViewResource(R.id.btnPlay1, isPlaying ? R.drawable.ic_pause_no_circle : R.drawable.ic_play_no_circle);
            mNotifyViews.setOnClickPendingIntent(R.id.btnPlay1, buttonPlayIntent);
            mNotifyViews.setOnClickPendingIntent(R.id.btnClose1, buttonCloseIntent);
            mNotifyViews.setOnClickPendingIntent(R.id.btnNext1, buttonNextIntent);
            mBuilder.setContentIntent(mainIntent);

            // On this path the custom layout goes through the builder; the legacy path sets
            // contentView on the built notification instead.
            mBuilder.setCustomContentView(mNotifyViews);
            Notification notification = mBuilder.build();
            // Ongoing only while playing, so the user can swipe away a paused notification but not
            // a playing one.
            if (isPlaying) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Pre-O path: the channel id is ignored by NotificationCompat below API 26, and PRIORITY_MAX
     * plus a ticker with the title take the place of channel importance.
     */
    public void showLegacyNotification(TrackObject track, Bitmap iconBitmap, boolean isPlaying) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification_24px)
                .setTicker(track.getTitle())
                .setLargeIcon(iconBitmap)
                .setContentTitle(track.getTitle())
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MAX);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent mainIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent nextIntent = new Intent("action.maudio.play.next");

        PendingIntent buttonPlayIntent = PendingIntent.getBroadcast(context, 0, new Intent("action.maudio.send.pause.INTENT_AUDIO_PLAY_THIS_POSITION"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent buttonNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent closeIntent = new Intent("action.maudio.send.pause.close");
        PendingIntent buttonCloseIntent = PendingIntent.getBroadcast(context, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews mNotifyViews = new RemoteViews(context.getPackageName(), R.layout.audio_notification);
        if (iconBitmap != null)
            mNotifyViews.setImageViewBitmap(R.id.imageView1, iconBitmap);

        mNotifyViews.setTextViewText(R.id.tvTitle, track.getTitle());
        mNotifyViews.setImageViewResource(R.id.btnPlay1, isPlaying ? R.drawable.ic_pause_no_circle : R.drawable.ic_play_no_circle);
        mNotifyViews.setOnClickPendingIntent(R.id.btnPlay1, buttonPlayIntent);
        mNotifyViews.setOnClickPendingIntent(R.id.btnClose1, buttonCloseIntent);
        mNotifyViews.setOnClickPendingIntent(R.id.btnNext1, buttonNextIntent);
        mBuilder.setContentIntent(mainIntent);

        Notification notification = mBuilder.build();
        // Assigned after build(), so it overrides whatever default view the builder produced.
        notification.contentView = mNotifyViews;
        if (isPlaying) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    /**
     * The counter is raised before the cancel, inside the lock the artwork threads use. A thread
     * that already passed its check has posted by now, so the cancel removes that post, and every
     * later thread sees a stale number.
     */
    public void cancelNotification() {
        synchronized (AudioNotification.class) {
            latestShow++;
            notificationManager.cancel(notificationId);
        }
    }
}
