/*
 * Serves files packaged in the app's assets through content URIs, treating the URI path without
 * its leading slash as the asset name. Both open methods hand back an asset descriptor or throw
 * FileNotFoundException, and query returns one metadata row per URI. Writes and deletes change
 * nothing, and every URI is reported as image/jpeg. onCreate must run first, since it sets the
 * AssetManager all readers share.
 */
package com.mivorio.dev385961.app388877;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate and only read afterwards.
     */
    private AssetManager assets;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Dropping the first character turns "/img/a.jpg" into "img/a.jpg"; a null or empty path
        // becomes null and goes straight to the FileNotFoundException.
        String path = uri.getPath() != null && uri.getPath().length() > 0 ? uri.getPath().substring(1) : null;
        if (path != null) {
            try {
                // An IOException from openFd is swallowed so callers always see
                // FileNotFoundException instead.
                return assets.openFd(path);
            } catch (IOException ignored) {
            }
        }
        throw new FileNotFoundException(buildOpenError(uri));
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is not consulted; the asset is opened the same way for every mode.
        String path = uri.getPath() != null && uri.getPath().length() > 0 ? uri.getPath().substring(1) : null;
        if (path != null) {
            try {
                return assets.openFd(path);
            } catch (IOException ignored) {
            }
        }
        throw new FileNotFoundException(buildOpenError(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays 0 when the path is empty or the asset cannot be opened, so those cases look like a
        // zero-length file.
        long length = 0;
        try {
            String path = uri.getPath() != null && uri.getPath().length() > 0 ? uri.getPath().substring(1) : null;
            if (path != null) {
                AssetFileDescriptor fd = assets.openFd(path);
                if (fd != null) {
                    length = fd.getLength();
                    try {
                        // The descriptor is opened only to read its length, so it is closed at
                        // once.
                        fd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }

        // The size column is only reported when the asset length is known
        String[] columns = length == 0 ? new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA} :
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        // Values line up with the chosen columns; display name and data both get the last path
        // segment, so "/img/a.jpg" yields "a.jpg".
        cursor.addRow(length == 0 ? new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} :
                new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static String buildOpenError(Uri uri) {
        // Formats a string resource with the URI, using the application singleton for resource
        // access.
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }
}
