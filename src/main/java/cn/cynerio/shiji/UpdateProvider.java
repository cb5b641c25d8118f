package cn.cynerio.shiji;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves downloaded update APKs from the app cache, read-only. */
public final class UpdateProvider extends ContentProvider {
    public static final String AUTHORITY = "cn.cynerio.shiji.updates";

    static File folder(Context context) {
        File folder = new File(context.getCacheDir(), "app-updates");
        // The mkdirs result is not checked; the folder is returned either way.
        folder.mkdirs();
        return folder;
    }

    static Uri uri(String name) {
        // appendPath encodes the name as one path segment.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(name).build();
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // One segment and a hex-only name mean the resolved file always lies directly inside the
        // folder.
        if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 ||
                name == null || !name.matches("[0-9a-f]{64}\\.apk")) throw new FileNotFoundException();
        return new File(folder(getContext()), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is allowed; "w" or "rw" get a FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException("安装包仅可读取");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        try {
            // The display name is fixed whatever the file name is, and any resolve failure yields
            // a null cursor.
            return openable(projection, "拾记更新.apk", resolve(uri));
        } catch (Exception error) { return null; }
    }

    /** One row of the OpenableColumns, as AttachmentProvider serves them too. */
    static Cursor openable(String[] projection, String name, File file) {
        // A null projection means both display name and size.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int index = 0; index < projection.length; index++) {
            // Columns other than these two stay null; a missing file reports size 0, since
            // File.length returns 0.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = name;
            else if (OpenableColumns.SIZE.equals(projection[index])) row[index] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }
}
