/*
 * Static helpers that either write straight to the local store or build an AlertDialog through
 * builder and post it through show. Local changes go through VideoRepository, PlaylistStore or
 * PlaylistSongManager and end with a broadcast, so lists listening for it can reload. The YouTube
 * actions run their CommentPoster calls on a BackgroundTask and open the next dialog or a toast in
 * onPostExecute. Adding a video to a local playlist saves the video's own row first when it is
 * missing, then links it by playlist id and video id.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

/**
 * The playlist actions offered on a video: add to favourites, add to a local playlist, make a new
 * local playlist, and add to one of the signed-in user's YouTube playlists. Dialogs opened from a
 * service or the app context use an overlay window.
 */
public class PlaylistDialogs {

    /**
     * A video's favorite field holds its bookmark order, newest highest, as VideoDao stores it.
     */
    public static void addToFavorites(Context context, VideoObject video) {
        VideoRepository repository = new VideoRepository(context);
        // Seconds, not milliseconds: the current time in milliseconds is about a thousand times
        // larger and would not fit in an int, while seconds do, and a later bookmark still gets
        // the higher number.
        video.setFavorite((int) (System.currentTimeMillis() / 1000));
        // An existing row is updated rather than inserted again, so each video keeps one row.
        if (repository.hasVideo(video.getVideoId())) {
            repository.updateFavorite(video);
        } else {
            repository.saveVideo(video);
        }
        context.sendBroadcast(new Intent("action.ACTION_REFESH_BOOKMARKS"));
        AppUtils.showToast(context, "Added to favorite");
    }

    public static void addToPlaylist(final Context context, final VideoObject video) {
        // Read once when the dialog opens; names is built in the same order, so the tapped index
        // picks the matching playlist.
        final ArrayList<LocalPlaylist> playlists = new PlaylistStore(context).getPlaylists();
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        AlertDialog.Builder builder = builder(context).setTitle("Add to Playlist")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalPlaylist playlist = playlists.get(which);
                        VideoRepository repository = new VideoRepository(context);
                        // The playlist entry holds only the two ids, so the video's details must
                        // already be stored.
                        if (!repository.hasVideo(video.getVideoId())) {
                            repository.saveVideo(video);
                        }
                        new PlaylistSongManager(context).addSong(new PlaylistSong(playlist.getId(), video.getVideoId()));
                        context.sendBroadcast(new Intent("action.ACTION_REFRESH_MYPLAYLIST"));
                        AppUtils.showToast(context, "Added to " + playlist.getName());
                    }
                })
                .setPositiveButton("New playlist", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new playlist gets no video; the user has to choose Add to Playlist
                        // again to put this one in it.
                        showNewPlaylistDialog(context);
                    }
                })
                .setNegativeButton("Cancel", null);
        show(builder, context);
    }

    public static void showNewPlaylistDialog(final Context context) {
        final EditText input = new EditText(context);
        input.setHint("Playlist name");
        AlertDialog.Builder builder = builder(context).setTitle("New playlist").setView(input)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        // An empty or blank name creates nothing and sends no broadcast.
                        if (!TextUtils.isEmpty(name)) {
                            // An empty remoteId marks the playlist as one that exists only on the
                            // device.
                            new PlaylistStore(context).addPlaylist(new LocalPlaylist(0, name, "", 0));
                            context.sendBroadcast(new Intent("action.ACTION_REFRESH_MYPLAYLIST"));
                        }
                    }
                })
                .setNegativeButton("Cancel", null);
        show(builder, context);
    }

    /**
     * Lists the user's YouTube playlists, then adds the video to the one picked. A playlist's
     * YouTube id is held in its channelName, as the playlist screens read it.
     */
    public static void addToAccountPlaylist(final Context context, final VideoObject video) {
        final CommentPoster poster = new CommentPoster(context);
        new BackgroundTask(context) {
            ArrayList<PlaylistObject> playlists = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // Network work stays off the main thread; the dialog is built only after it ends.
                playlists = poster.loadPlaylists();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // With no playlists the dialog still opens, showing just the title and Cancel.
                String[] titles = new String[playlists.size()];
                for (int i = 0; i < titles.length; i++) {
                    titles[i] = playlists.get(i).getTitle();
                }
                show(builder(context).setTitle(context.getString(R.string.add_youtube_playlist))
                        .setItems(titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes playlists, since titles was built from it in the
                                // same order.
                                addToYoutubePlaylist(context, poster, playlists.get(which), video);
                            }
                        }).setNegativeButton("Cancel", null), context);
            }
        }.start();
    }

    private static void addToYoutubePlaylist(final Context context, final CommentPoster poster, final PlaylistObject playlist, final VideoObject video) {
        new BackgroundTask(context) {
            boolean success = false;

            @Override
            protected void doInBackground() {
                success = poster.addToPlaylist(playlist.getChannelName(), video.getVideoId());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The toast is shown either way; no local state changes.
                AppUtils.showToast(context, success ? "Added to " + playlist.getTitle() : "Fail. Please try again!");
            }
        }.start();
    }

    private static AlertDialog.Builder builder(Context context) {
        // The AppCompat style is applied through a wrapper so AppCompat dialogs can be built even
        // from a service or application context that lacks an AppCompat theme.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle));
    }

    private static void show(AlertDialog.Builder builder, Context context) {
        AlertDialog dialog = builder.create();
        // A non-Activity context has no window token for a normal dialog, so an overlay window
        // type is used instead.
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        }
        dialog.show();
    }

    /** Takes the video out of the local playlist it was listed from. */
    public static void deleteVideo(Context context, VideoObject video) {
        // The link is removed by the pair of playlist id and video id; the video's own row stays.
        new PlaylistSongManager(context).removeSong(new PlaylistSong(video.getPlaylistId(), video.getVideoId()));
        context.sendBroadcast(new Intent("action.ACTION_REFRESH_MYPLAYLIST"));
    }

    /** Asks for a name and makes a YouTube playlist of the user's with it; its lists then reload. */
    public static void showPlaylistDialog(final Context context, final CommentPoster poster) {
        final EditText input = new EditText(context);
        input.setHint("Playlist name");
        show(builder(context).setTitle("New YouTube playlist").setView(input)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed so a name of only spaces counts as empty; final so the
                        // background task can read it.
                        final String name = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            new BackgroundTask(context) {
                                boolean success = false;

                                @Override
                                protected void doInBackground() {
                                    success = poster.createPlaylist(name);
                                }

                                @Override
                                protected void onPostExecute() {
                                    super.onPostExecute();
                                    if (success) {
                                        // The reload broadcast is sent only on success, so the
                                        // lists don't reload after a failed create.
                                        context.sendBroadcast(new Intent("action.floating.music.reload.youtube.playlist"));
                                    }
                                    AppUtils.showToast(context, success ? "Created " + name : "Fail. Please try again!");
                                }
                            }.start();
                        }
                    }
                })
                .setNegativeButton("Cancel", null), context);
    }
}
