package cn.cynerio.shiji;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves record attachments from filesDir/attachments; only camera capture files are writable. */
public final class AttachmentProvider extends ContentProvider {
    public static final String AUTHORITY = "cn.cynerio.shiji.attachments";

    public static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "attachments");
        // mkdirs runs on every call so callers always get the folder back; its result is ignored,
        // and the folder may already exist.
        folder.mkdirs();
        return folder;
    }

    public static Uri uri(String key) {
        // appendPath adds the key as a single encoded segment, which is the one-segment form
        // resolve expects.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(key).build();
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override public String getType(Uri uri) {
        String name = String.valueOf(uri.getLastPathSegment());
        // Without a dot, lastIndexOf gives -1 and the whole name is used; "a.jpg" gives "jpg".
        // Matching is case-sensitive, so "JPG" returns null.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        return switch (extension) {
            case "jpg" -> "image/jpeg";
            case "webm" -> "video/webm";
            case "mov" -> "video/quicktime";
            case "mkv" -> "video/x-matroska";
            case "3gp" -> "video/3gpp";
            case "mp4" -> "video/mp4";
            default -> null;
        };
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1) throw new FileNotFoundException();
        // Any rejected key becomes FileNotFoundException, the only checked exception openFile and
        // query expect here.
        try { return AttachmentFiles.resolve(folder(getContext()), uri.getLastPathSegment()); }
        catch (Exception error) { throw new FileNotFoundException("附件文件名无效"); }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        // Only the exact mode "r" counts as reading; "w", "wt" and "rw" all go through the
        // capture-name check below.
        if ("r".equals(mode)) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // A camera app writes only into the capture files that MediaAttachments created.
        if (!file.getName().matches("c_[0-9a-f]{32}\\.(jpg|mp4)") || !file.isFile()) throw new FileNotFoundException("附件仅可读取");
        // The isFile check means writers can only overwrite an existing capture file such as "c_"
        // plus 32 hex digits plus ".jpg", never create one.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        try {
            File file = resolve(uri);
            // Any failure, including an invalid key, makes query return null rather than throw.
            return UpdateProvider.openable(projection, file.getName(), file);
        } catch (Exception error) { return null; }
    }
}
