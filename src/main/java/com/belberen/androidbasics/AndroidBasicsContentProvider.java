package com.belberen.androidbasics;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Read-only provider that hands the plugin's files to other apps (email, PDF viewer) as
 * content:// URIs. It is declared in the manifest without export, so another app reaches a file
 * only through the URI permission granted on the intent that carries it.
 */
public class AndroidBasicsContentProvider extends ContentProvider
{
    /**
     * Gives the content:// URI under the authority that names the file by its absolute path.
     */
    public static Uri getUriForFile(final Context context, final String authority, final File file)
    {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate()
    {
        // There is nothing to set up, and true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
    {
        // A mode that parseMode does not know throws IllegalArgumentException, and a missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    // The MIME type follows the file's extension; an unknown one is served as plain bytes.
    @Override
    public String getType(final Uri uri)
    {
        String name = uri.getLastPathSegment();
        // A name with no dot gives index -1 + 1 = 0, so the whole name is taken as the extension.
        // Locale.ROOT makes "PNG" become "png" on every device locale.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    // Files are only read through openFile; there are no rows to query or change.
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        return 0;
    }
}
