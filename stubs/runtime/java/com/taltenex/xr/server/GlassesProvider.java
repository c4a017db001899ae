/*
 * Stand-in for the glasses runtime's user-configuration provider (the runtime is the device side
 * and is not rebuilt here). It serves the glasses file for
 * content://com.taltenex.xr.provider/userConfigs; update() appends the given keys to the file
 * (later lines win) and reports the change.
 */
package com.taltenex.xr.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

public class GlassesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.taltenex.xr.provider";
    public static final Uri USER_CONFIGS = Uri.parse("content://" + AUTHORITY + "/userConfigs");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(XRHost.glassesFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try (FileWriter out = new FileWriter(XRHost.glassesFile(), true)) {
            for (String key : values.keySet())
                out.write(key + "=" + values.getAsString(key) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return values.size();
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
}
