package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local database: VideoTable (history and bookmarks), joinTable (videos of local
 * playlists) and the local playlists. beginWrite/endWrite wrap a write in a transaction.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "musical.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseManager instance;
    private final Context appContext;

    private DatabaseManager(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        VideoDao.createTable(db);
        PlaylistSongDao.createTable(db);
        PlaylistStore.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        // One helper per application; a new application (as in each test) opens its own.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    public static void beginWrite() {
        instance.getWritableDatabase().beginTransaction();
    }

    public static void endWrite() {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
