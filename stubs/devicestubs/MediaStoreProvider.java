/*
 * Stand-in for the device's MediaStore provider (part of the OS, not rebuilt here), for runs under
 * Robolectric, which has none. It keeps audio rows in an in-memory SQLite table and answers the
 * queries, inserts, updates and deletes that the app sends to MediaStore.Audio.Media URIs.
 * bucket_display_name is the name of the folder that holds the row's _data file, as on a device.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package devicestubs;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " artist TEXT, album TEXT, _display_name TEXT, _data TEXT, _size INTEGER,"
                + " duration INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT,"
                + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " bucket_display_name TEXT, relative_path TEXT)");
        return true;
    }

    /** The row id a content://media/.../audio/media/ID uri names, or -1 for the whole table. */
    private static long rowId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String where(Uri uri, String selection) {
        if (rowId(uri) < 0) return selection;
        return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The selection's arguments, after the row id that where() asks for. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        long id = rowId(uri);
        if (id < 0) return selectionArgs;
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = String.valueOf(id);
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    private static void fillBucket(ContentValues values) {
        String data = values.getAsString("_data");
        if (data != null) {
            File parent = new File(data).getParentFile();
            values.put("bucket_display_name", parent == null ? null : parent.getName());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        fillBucket(row);
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey("date_added")) row.put("date_added", now);
        if (!row.containsKey("date_modified")) row.put("date_modified", now);
        long id = db.insert(TABLE, null, row);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        fillBucket(row);
        int count = db.update(TABLE, row, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = db.query(TABLE, new String[]{"mime_type"}, where(uri, null), whereArgs(uri, null), null, null, null)) {
            return rowId(uri) >= 0 && c.moveToFirst() ? c.getString(0) : "vnd.android.cursor.dir/audio";
        }
    }

    /** Opens the file behind a row, as the device does for content://media/.../ID. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query(TABLE, new String[]{"_data"}, where(uri, null), whereArgs(uri, null), null, null, null)) {
            if (rowId(uri) < 0 || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * MediaStore.createDeleteRequest: the device answers with a PendingIntent for its own confirm
     * screen, which deletes the rows (and files) in the clip data when the user allows it and then
     * returns RESULT_OK. Here that screen is the one who confirms (a test): the started intent
     * carries the clip data under this action.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return super.call(method, arg, extras);
        }
        Intent intent = new Intent("devicestubs.DELETE_REQUEST");
        intent.setClipData(extras.getParcelable("clip_data"));
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }
}
