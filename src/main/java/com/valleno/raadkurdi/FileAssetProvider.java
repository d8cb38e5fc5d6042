/*
 * Serves the app's bundled assets through a content provider, using the URI path without its
 * leading slash as the asset name. onCreate stores the AssetManager that openAssetFile,
 * openTypedAssetFile and query all read from. The two open methods return the asset's file
 * descriptor. query returns a one-row cursor with display name, optional size, MIME type and data
 * columns. Every file is reported as image/jpeg, and insert, update, delete and openFile do
 * nothing beyond returning 0 or null.
 */
package com.valleno.raadkurdi;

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
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
    private AssetManager assetManager;
    
    /**
     * Builds the FileNotFoundException message from a string resource through the application
     * context, with the URI formatted into it.
     */
    private static String getUnableToOpenMessage(final Uri uri)
    {
        return AndromoApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(final Uri uri)
    {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        // The open and query methods rely on this field, so they need onCreate to have run first.
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException
    {
        // Drops the leading slash: a URI path of "/images/a.jpg" becomes the asset name
        // "images/a.jpg".
        String path = uri.getPath().substring(1);
        
        if (path == null) throw new FileNotFoundException(getUnableToOpenMessage(uri));

        try
        {
            // Any IOException from openFd is rethrown as FileNotFoundException, the only checked
            // exception this method may declare.
            return assetManager.openFd(path);
        } catch (IOException ioe)
        {
            throw new FileNotFoundException(getUnableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode)
    {
        return null;
    }
    
    /**
     * Ignores the MIME filter and options and opens the asset the same way as openAssetFile.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeTypeFilter, final Bundle opts)
            throws FileNotFoundException
    {
        String path = uri.getPath().substring(1);
        
        if (path == null) throw new FileNotFoundException(getUnableToOpenMessage(uri));

        try
        {
            return assetManager.openFd(path);
        } catch (IOException ioe)
        {
            throw new FileNotFoundException(getUnableToOpenMessage(uri));
        }
    }

    @Override
    public Cursor query(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder)
    {
        // Projection, selection and sort order are ignored; the cursor is built from the URI
        // alone.
        String path = uri.getPath().substring(1);
        
        long length = 0;
        
        if (path != null)
        {
            AssetFileDescriptor afd = null;
            try
            {
                // The descriptor is opened only to read the asset's length and is closed in
                // finally; if opening fails, length stays 0.
                afd = assetManager.openFd(path);
                if (afd != null) length = afd.getLength();
            }
            catch (IOException ioe)
            {
                // Nothing to do here.
            }
            finally
            {
                if (afd != null)
                {
                    try
                    {
                        afd.close();
                    }
                    catch (IOException ioe)
                    {
                        // Nothing to do here.
                    }
                }
            }
            
        }
        
        String[] cols = null;
        // A length of 0 covers both an empty asset and one that could not be opened; either way
        // the SIZE column is left out. A 5000-byte asset gets four columns with 5000 as its size.
        if (length == 0)
        {
            cols = new String[] {OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA};
        }
        else
        {
            cols = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        }
        MatrixCursor mc = new MatrixCursor(cols);
        // Display name and DATA both hold the last path segment, so "images/a.jpg" reports "a.jpg"
        // for each.
        if (length == 0)
            mc.addRow(new Object[] {uri.getLastPathSegment(), "image/jpeg",
                    uri.getLastPathSegment()});
        else
            mc.addRow(new Object[] {uri.getLastPathSegment(), length, "image/jpeg",
                    uri.getLastPathSegment()});
        return mc;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs)
    {
        return 0;
    }
}
