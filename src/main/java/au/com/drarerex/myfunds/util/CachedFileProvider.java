/*
 * Content provider that serves read-only file descriptors for files that sit directly in the app's
 * cache directory, addressed by authority plus a single file name. Query, getType, insert, delete
 * and update are stubs that return null or 0. openFile depends on the matcher built in onCreate,
 * which Android calls when it creates the provider.
 */
package au.com.drarerex.myfunds.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class CachedFileProvider extends ContentProvider {

    public static final String AUTHORITY = "au.com.drarerex.myfunds.cached-file-provider";
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches one path segment of any text, so only single-segment URIs get code 1. Longer
        // paths fail the check in openFile.
        uriMatcher.addURI(AUTHORITY, "*", 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) != 1) {
            throw new FileNotFoundException("Unsupported uri: " + uri);
        }

        String fileName = uri.getLastPathSegment();

        // Rejects names that could leave the cache directory. getLastPathSegment returns the
        // decoded segment, so an encoded slash is caught here too.
        if (fileName.contains("..") || fileName.contains("/"))
            throw new FileNotFoundException("Illegal uri: " + uri);

        String fullPath = getContext().getCacheDir() + File.separator + fileName;

        // Always opens read-only and ignores the requested mode. A missing file makes open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(fullPath), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
