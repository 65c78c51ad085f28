/*
 * Builds one notification and posts it under a fixed id, so each show call replaces the one before
 * and clear removes it. On Android O and later, show first registers a low-importance channel,
 * which posting there requires. The content intent opens an activity in a new task, so it works
 * from a non-Activity context such as a service. The four buttons are broadcasts addressed to this
 * app's package, each with its own request code.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.VideoInfoActivity;

/**
 * The video player's notification, the counterpart of AudioNotification. It shows the playing
 * video with previous, play/pause, next and close buttons, which send the actions PlayerService
 * listens for. Tapping it opens VideoInfoActivity for that video.
 */
public class MediaController {

    /**
     * Fixed id shared by show and clear, so there is at most one player notification.
     */
    private static final int NOTIFICATION_ID = 101;
    private static final String CHANNEL_ID = "my_channel_id_101";

    private final Context context;
    private final NotificationManager manager;

    public MediaController(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * lockScreen also shows the whole notification on the lock screen; PlayerService asks for it
     * once the screen has gone off.
     */
    public void show(VideoObject video, boolean isPlaying, boolean lockScreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Video player", NotificationManager.IMPORTANCE_LOW));
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service rather than an
        // Activity.
        Intent open = new Intent(context, VideoInfoActivity.class);
        open.putExtra("videoObject", video);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.play_play_on)
                .setContentTitle(video.getTitle())
                .setContentText(video.getAuthor())
                .setContentIntent(PendingIntent.getActivity(context, 100, open, pendingFlags()))
                .setOngoing(isPlaying)
                .setVisibility(lockScreen ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE)
                .addAction(R.drawable.ic_skip_previous, "Previous", action("action.ACTION_PLAY_BACK_VIDEO", 1))
                .addAction(isPlaying ? R.drawable.play_pause_on : R.drawable.play_play_on,
                        isPlaying ? "Pause" : "Play", action("action.notification.play.pause", 2))
                .addAction(R.drawable.ic_skip_next, "Next", action("action.ACTION_PLAY_NEXT_VIDEO", 3))
                .addAction(R.drawable.ic_close_player, "Close", action("action.ACTION_NOTIFICATION_CLOSE", 4));

        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void clear() {
        manager.cancel(NOTIFICATION_ID);
    }

    private PendingIntent action(String action, int requestCode) {
        // setPackage limits the broadcast to receivers inside this app.
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingFlags());
    }

    /**
     * FLAG_UPDATE_CURRENT makes a reused PendingIntent carry the newest extras, so the content
     * intent opens the video now shown. FLAG_IMMUTABLE, available from M, declares that the intent
     * cannot be changed by whoever fires it.
     */
    private static int pendingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
