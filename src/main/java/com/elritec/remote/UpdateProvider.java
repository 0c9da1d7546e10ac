/*
 * Serves the downloaded update to Android's package installer. AppUpdates writes it to
 * cache/updates/update.apk and sends content://<package>.updates/update.apk with a read grant;
 * this provider opens exactly that file, read-only, and answers nothing else.
 */
package com.elritec.remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Every URI gets the APK type, which is what lets the installer treat the stream as a package.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment and the exact mode "r" are compared; "w", "rw" or any other
        // name throws FileNotFoundException, which reaches the caller through the resolver.
        if (!"update.apk".equals(uri.getLastPathSegment()) || !"r".equals(mode)) throw new FileNotFoundException("Only the downloaded update can be read.");
        // The path is rebuilt from the cache directory on every call; if no update has been
        // downloaded, open throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "updates"), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * A null cursor means no metadata, such as a display name or size, is offered.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    /**
     * insert, delete and update all throw, so nothing can change the served file through this
     * provider.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("This provider only serves the downloaded update."); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException("This provider only serves the downloaded update."); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException("This provider only serves the downloaded update."); }
}
