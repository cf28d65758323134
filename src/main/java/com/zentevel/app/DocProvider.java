/*
 * Lets other apps read files from the "shared" directory under the app's cache through content
 * URIs, and reports a MIME type guessed from the file name. openFile uses only the last path
 * segment and swaps any slash or backslash in it for an underscore. It then opens the matching
 * file read-only and fails if that file does not exist. getType runs the same name through guess.
 * Query, insert, delete and update do nothing and return null or zero.
 */
package com.zentevel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class DocProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zentevel.app.docs";

    /**
     * Needs no setup, because each file is looked up when it is requested.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null) throw new FileNotFoundException("no name");
        // Both separator characters become underscores, so the name is used as a single entry
        // inside the shared directory.
        name = name.replace('/', '_').replace('\\', '_');
        File dir = new File(getContext().getCacheDir(), "shared");
        File f = new File(dir, name);
        if (!f.exists()) throw new FileNotFoundException(name);
        // Always read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        if (n == null) n = "";
        return guess(n);
    }

    /**
     * Matches on the lower-cased extension, e.g. "Report.PDF" gives application/pdf. An unknown
     * extension or an empty name gives application/octet-stream.
     */
    static String guess(String n) {
        String l = n.toLowerCase();
        if (l.endsWith(".ts")) return "video/mp2t";          // 视频切片
        if (l.endsWith(".pdf")) return "application/pdf";
        if (l.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (l.endsWith(".doc")) return "application/msword";
        if (l.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (l.endsWith(".xls")) return "application/vnd.ms-excel";
        if (l.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (l.endsWith(".txt")) return "text/plain";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
