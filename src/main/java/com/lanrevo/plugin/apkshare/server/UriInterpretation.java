package com.lanrevo.plugin.apkshare.server;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

/**
 * One file that MyHttpServer offers: its name, size and MIME type, read once here, and a new
 * input stream through the resolver for each download.
 */
public class UriInterpretation {

    private final Uri uri;
    private final ContentResolver contentResolver;
    private String name;
    /**
     * -1 when the size is unknown; the server then sends no Content-Length.
     */
    private long size = -1;
    private String mime;

    public UriInterpretation(Uri uri, ContentResolver contentResolver) {
        this.uri = uri;
        this.contentResolver = contentResolver;

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            name = file.getName();
            size = file.length();
        } else {
            // content:// and the like: the provider tells the name and size.
            Cursor cursor = contentResolver.query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    if (!cursor.isNull(1)) size = cursor.getLong(1);
                }
                cursor.close();
            }
        }
        if (name == null) name = uri.getLastPathSegment();

        mime = contentResolver.getType(uri);
        if (mime == null) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            }
        }
        if (mime == null) mime = "application/octet-stream";
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getMime() {
        return mime;
    }

    public String getPath() {
        return uri.getPath();
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return contentResolver.openInputStream(uri);
    }
}
