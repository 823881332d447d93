/*
 * Stand-in for Android's MediaStore provider (the "media" authority), which is part of a device
 * and which Robolectric does not have. It lists the real files of one folder tree as the video
 * and audio tables that the app queries: every query builds an in-memory SQLite table from the
 * files as they are on disk now, then applies the projection, selection, arguments and sort
 * order it was given. Used by the tests and by the start runner; it is not part of the app.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FolderMediaStore extends ContentProvider {
    /** The folder tree whose files the provider lists. */
    public static File root;

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[][] types = {{"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"},
                {"mkv", "video/x-matroska"}, {"webm", "video/webm"}, {"avi", "video/avi"},
                {"mov", "video/quicktime"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"},
                {"aac", "audio/aac"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"flac", "audio/flac"}};
        for (String[] type : types) MIME_TYPES.put(type[0], type[1]);
    }

    /** Ids stay the same for a path across queries, as a device's do. */
    private final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = null;
        // A trailing numeric segment is read as a row id.
        if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")) {
            id = uri.getLastPathSegment();
            uri = uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build();
        }
        String kind = kindOf(uri);
        if (kind == null) return null;
        if (id != null) {
            selection = selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
            String[] args = selectionArgs == null ? new String[0] : selectionArgs;
            selectionArgs = new String[args.length + 1];
            System.arraycopy(args, 0, selectionArgs, 0, args.length);
            selectionArgs[args.length] = id;
        }
        // The table is rebuilt from disk on every call, so files added or removed show up at the
        // next query with no media scan, unlike the media provider.
        return table(kind).query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Deletes the files of the matching rows, as the media provider does, and counts them. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String kind = kindOf(uri);
        if (kind == null) return 0;
        Cursor cursor = table(kind).query("files", new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null, null, null);
        int count = 0;
        while (cursor.moveToNext()) {
            if (new File(cursor.getString(0)).delete()) count++;
        }
        cursor.close();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the media provider answers a MIME type for its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app inserts no media");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no media");
    }

    private static String kindOf(Uri uri) {
        // Only these two external collections are known; any other URI, including other volumes,
        // gives a null cursor or a count of 0, though the media provider serves them.
        if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) return "video/";
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) return "audio/";
        return null;
    }

    private SQLiteDatabase table(String kind) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
                + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " bucket_id TEXT, bucket_display_name TEXT, duration INTEGER, resolution TEXT)");
        if (root != null) add(db, root, kind);
        return db;
    }

    private void add(SQLiteDatabase db, File file, String kind) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) add(db, child, kind);
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mime == null || !mime.startsWith(kind)) return;
        String path = file.getAbsolutePath();
        // Ids are numbered 1, 2, 3 in the order paths are first seen by this provider instance, so
        // a new instance may number files differently.
        if (!ids.containsKey(path)) ids.put(path, (long) ids.size() + 1);
        File parent = file.getParentFile();
        ContentValues row = new ContentValues();
        row.put("_id", ids.get(path));
        row.put("_data", path);
        row.put("title", name.substring(0, dot));
        row.put("_display_name", name);
        row.put("mime_type", mime);
        row.put("_size", file.length());
        // Taken from the modification time, while the media provider records when it first added
        // the file.
        row.put("date_added", file.lastModified() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("datetaken", file.lastModified());
        row.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        row.put("bucket_display_name", parent.getName());
        readMetadata(path, row);
        db.insert("files", null, row);
    }

    /** Duration and resolution come from the file where the platform can read them. */
    private static void readMetadata(String path, ContentValues row) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (duration != null) row.put("duration", Long.parseLong(duration));
            if (width != null && height != null) row.put("resolution", width + "x" + height);
        } catch (RuntimeException unreadable) {
            // Left empty, as the media provider leaves a file it cannot parse.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
