package jp.co.meltadex.ScanStamp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media store of a phone of the app's era, which the tests register in place of
 * Robolectric's fake one. It is the phone's part, so it stays out of the app. It keeps a file path
 * (_data) for each picture and answers only what the app and the framework call: insert with _data,
 * the scan_file call, openFile and a query of _data.
 */
public class PhoneMediaStore extends ContentProvider {

    private final List<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Keeps the picture's path and answers its Uri. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return uriOf(values.getAsString(MediaStore.Images.Media.DATA));
    }

    /** scan_file: the framework asks for the Uri of a file, which is added if it is new. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, uriOf(path));
        return result;
    }

    private Uri uriOf(String path) {
        if (!paths.contains(path)) {
            paths.add(path);
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.indexOf(path));
    }

    /** The path kept for the Uri, or null for a Uri that the store does not hold. */
    private String path(Uri uri) {
        long id = ContentUris.parseId(uri);
        return id >= 0 && id < paths.size() ? paths.get((int) id) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = path(uri);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** The _data column of one picture. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        String path = path(uri);
        if (path != null) {
            cursor.addRow(new Object[] { path });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
