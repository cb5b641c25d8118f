/*
 * Attaches images and videos to the saved editor draft, as a bridge between a web page and
 * Android's camera and file pickers. Before any picker opens, stash must have written a draft
 * whose id is remembered. result then normalises the chosen or captured media on the io executor:
 * JPEG re-encoding for images, a capped copy for videos. Each finished attachment is queued under
 * its draft id in a JSON array in SharedPreferences, which consume later hands to the page. All
 * edits to that queue are synchronized on the class.
 */
package cn.cynerio.shiji;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaAttachments {
    /**
     * Request codes must stay consecutive, because result claims a request only when its code lies
     * between PHOTO and AUTO inclusive.
     */
    private static final int PHOTO = 211, VIDEO = 212, TAKE_PHOTO = 213, TAKE_VIDEO = 214, AUTO = 215;
    /**
     * Every script passed in is a JavaScript expression guarded with &&, so a page without that
     * window hook just evaluates to false.
     */
    public interface Host { void message(String text); void script(String code); }
    /**
     * io runs the slow decoding, copying and hashing; the picker and camera intents are started on
     * the UI thread.
     */
    private final Activity activity; private final ExecutorService io; private final Host host;

    public MediaAttachments(Activity activity, ExecutorService io, Host host) { this.activity = activity; this.io = io; this.host = host; }
    /**
     * Holds the remembered draft id, the pending capture file keys and the pending attachment
     * queue.
     */
    private SharedPreferences prefs(){ return activity.getSharedPreferences("media-draft", Activity.MODE_PRIVATE); }
    private File draftFile(){ return new File(activity.getFilesDir(), "editor-draft.json"); }
    public String stash(String json){
        // 原子写入当前草稿快照，成功时返回 "ok"。
        try {
            // Parsing comes first, so malformed JSON falls to the catch and returns the
            // storage-failure message, not the invalid-draft one.
            JSONObject saved = new JSONObject(json);
            // The UTF-8 size cap matches the 65 MB read limit in readDraft. The id has to be non-empty
            // because draftId() == "" means "no draft" everywhere else.
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MainActivity.LIMIT || !saved.optString("id").matches("[-a-zA-Z0-9_]{1,100}")) return "草稿无效";
            // AtomicFile writes into place only on finishWrite; failWrite discards the partial
            // write and keeps the previous draft readable.
            AtomicFile file = new AtomicFile(draftFile()); FileOutputStream out = file.startWrite();
            try { out.write(bytes); file.finishWrite(out); }
            catch (Exception e) { file.failWrite(out); throw e; }
            return "ok";
        } catch (Exception e){ return "无法保存拍摄前的草稿，请检查空间"; }
    }
    /**
     * Returns the raw draft JSON, or "" when no draft exists or reading fails in any way.
     */
    public String readDraft(){
        try {
            AtomicFile file = new AtomicFile(draftFile());
            // The .bak check covers a backup AtomicFile can leave behind, which openRead restores
            // from.
            if (!draftFile().isFile() && !new File(draftFile() + ".bak").isFile()) return "";
            try (InputStream in = file.openRead()) { return new String(MainActivity.readLimited(in, MainActivity.LIMIT), StandardCharsets.UTF_8); }
        } catch (Exception e){ return ""; }
    }

    /**
     * Deletes the draft and drops every queued attachment that belongs to it.
     */
    public void clearDraft(){
        // The id has to be read before the delete, because draftId reads it from the file being
        // removed.
        String draft = draftId();
        new AtomicFile(draftFile()).delete();
        synchronized(MediaAttachments.class){ try { JSONArray old=new JSONArray(prefs().getString("pending","[]")), next=new JSONArray(); for(int i=0;i<old.length();i++) if(!draft.equals(old.getJSONObject(i).optString("draftId"))) next.put(old.getJSONObject(i)); prefs().edit().putString("pending",next.toString()).apply(); } catch(Exception ignored) {} }
    }
    /**
     * An empty, unreadable or id-less draft all give "", which callers treat as no draft.
     */
    private String draftId(){ try { return new JSONObject(readDraft()).optString("id"); } catch(Exception ignored) { return ""; } }
    /**
     * Opens either the camera or a document picker for one fixed media type; any failure is
     * reported and the page's finished hook is still called.
     */
    public void choose(String fixedType, String source){
        activity.runOnUiThread(() -> { try {
            if (!fixedType.equals("image") && !fixedType.equals("video")) throw new IOException("不支持的附件类型");
            String draft = draftId(); if (draft.isEmpty()) throw new IOException("请先保存当前编辑草稿");
            // The id saved here is the one result later tags the attachment with, even if the
            // draft changes meanwhile.
            prefs().edit().putString("draftId", draft).apply();
            if (source.equals("camera")){
                File dir = AttachmentProvider.folder(activity);
                String key = "c_" + UUID.randomUUID().toString().replace("-", "") + (fixedType.equals("image") ? ".jpg" : ".mp4");
                // The camera writes into this empty file through the attachment provider; its c_
                // name marks it as a capture file for cancelCapture and displayName.
                File output = new File(dir, key); if (!output.createNewFile()) throw new IOException("无法创建拍摄文件");
                Uri uri = AttachmentProvider.uri(key);
                // commit, not apply, so the key is on disk before another app takes over and this
                // process might be killed.
                prefs().edit().putString("captureKey", key).commit();
                Intent camera = new Intent(fixedType.equals("image") ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // A size limit of 250L*1024*1024 is 262,144,000 bytes, the same cap video()
                // enforces when copying.
                if (fixedType.equals("video")) camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1).putExtra(MediaStore.EXTRA_SIZE_LIMIT, 250L * 1024 * 1024);
                // ClipData carries the output URI so the read and write grants reach the camera
                // app.
                camera.setClipData(ClipData.newRawUri("capture", uri)); camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(camera, fixedType.equals("image") ? TAKE_PHOTO : TAKE_VIDEO);
            } else activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(fixedType.equals("image") ? "image/*" : "video/*"), fixedType.equals("image") ? PHOTO : VIDEO);
        } catch(Exception e){ cancelCapture(); host.message(e instanceof ActivityNotFoundException ? "手机上没有可用的相机或文件选择应用" : e.getMessage()); host.script("window.onMediaFinished&&window.onMediaFinished()"); } });
    }

    /**
     * Offers one chooser with a file picker plus "take photo" and "record video" entries, and
     * result works out later which one was used.
     */
    public void pick(){
        activity.runOnUiThread(() -> { try {
            String draft = draftId(); if (draft.isEmpty()) throw new IOException("请先保存编辑草稿");
            // Clears capture files left by an earlier attempt before new ones are created.
            cancelCapture();
            prefs().edit().putString("draftId", draft).commit();
            Intent content = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            ArrayList<Intent> initial = new ArrayList<>(); ClipData output = null;
            // Runs once for photo and once for video; a camera entry is added only if some app can
            // handle that capture action.
            for(boolean photo:new boolean[]{true,false}){
                Intent camera=new Intent(photo?MediaStore.ACTION_IMAGE_CAPTURE:MediaStore.ACTION_VIDEO_CAPTURE);
                if(camera.resolveActivity(activity.getPackageManager())!=null){
                    String key="c_"+UUID.randomUUID().toString().replace("-", "")+(photo?".jpg":".mp4");
                    if(!new File(AttachmentProvider.folder(activity),key).createNewFile()) throw new IOException("无法准备相机文件");
                    Uri uri=AttachmentProvider.uri(key);
                    prefs().edit().putString(photo?"capturePhoto":"captureVideo",key).commit();
                    camera.putExtra(MediaStore.EXTRA_OUTPUT,uri); if(!photo) camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1).putExtra(MediaStore.EXTRA_SIZE_LIMIT,250L*1024*1024);
                    camera.setClipData(ClipData.newRawUri("capture",uri)); camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    initial.add(new LabeledIntent(camera, activity.getPackageName(), photo?"拍照片":"录视频", 0));
                    // All output URIs are collected in one ClipData, because the grants on the
                    // chooser intent must cover whichever camera entry is picked.
                    if(output==null) output=ClipData.newRawUri("capture",uri); else output.addItem(new ClipData.Item(uri));
                }
            }
            Intent all = Intent.createChooser(content, "添加图片或视频").putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Intent[0]));
            if(output!=null) all.setClipData(output); all.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(all, AUTO);
        } catch(Exception e){ cancelCapture(); host.message(e instanceof ActivityNotFoundException ? "手机上没有可用的文件选择应用" : e.getMessage()); host.script("window.onMediaFinished&&window.onMediaFinished()"); } });
    }

    /**
     * Only keys that match the generated capture name pattern are turned into file deletes; the
     * three preference keys are then removed.
     */
    private void cancelCapture(){
        for(String name:new String[]{"captureKey","capturePhoto","captureVideo"}){ String key=prefs().getString(name,""); if(key.matches("c_[0-9a-f]{32}\\.(jpg|mp4)")) new File(AttachmentProvider.folder(activity),key).delete(); }
        prefs().edit().remove("captureKey").remove("capturePhoto").remove("captureVideo").apply();
    }

    /**
     * Returns false for request codes that belong to other features; for its own codes it always
     * returns true and always ends by calling the finished hook.
     */
    public boolean result(int request, int code, Intent data){
        if (request < PHOTO || request > AUTO) return false;
        boolean camera = request == TAKE_PHOTO || request == TAKE_VIDEO, image = request == PHOTO || request == TAKE_PHOTO;
        String key = prefs().getString("captureKey", "");
        // For a camera request the result is the pre-created file, not the returned intent data.
        Uri uri = camera ? AttachmentProvider.uri(key) : data == null ? null : data.getData();
        // The chooser has one result code, so the source is inferred: a non-empty photo file wins,
        // then a non-empty video file, then the picked URI's MIME type. For example, a photo taken
        // from the chooser leaves the photo file non-empty, so it is handled as a camera image.
        if (request == AUTO) {
            String photo=prefs().getString("capturePhoto",""), video=prefs().getString("captureVideo","");
            if(!photo.isEmpty()&&new File(AttachmentProvider.folder(activity),photo).length()>0){ camera=true; image=true; uri=AttachmentProvider.uri(photo); key=photo; }
            else if(!video.isEmpty()&&new File(AttachmentProvider.folder(activity),video).length()>0){ camera=true; image=false; uri=AttachmentProvider.uri(video); key=video; }
            else if(uri!=null){ String type=activity.getContentResolver().getType(uri); if(type==null||(!type.startsWith("image/")&&!type.startsWith("video/"))){ cancelCapture(); host.message("请选择图片或视频文件"); host.script("window.onMediaFinished&&window.onMediaFinished()"); return true; } image=type.startsWith("image/"); }
        }
        // If a camera app returned a content URI and left the provided file empty, that URI is
        // used instead.
        if (camera && code==Activity.RESULT_OK && data!=null && data.getData()!=null && new File(AttachmentProvider.folder(activity),key).length()==0) uri=data.getData();
        // On cancel, or with nothing to read, only the capture files are cleaned up and no
        // processing starts.
        if (code != Activity.RESULT_OK || uri == null) { if(camera||request==AUTO)cancelCapture(); host.script("window.onMediaFinished&&window.onMediaFinished()"); return true; }
        // fromCamera is true for every chooser result, so the unused pre-created files get deleted
        // too.
        Uri media = uri; boolean fromCamera=camera||request==AUTO, photo = image; String draft = prefs().getString("draftId", "");
        host.script("window.onMediaProcessing&&window.onMediaProcessing()");
        io.execute(() -> { try {
            JSONObject item = photo ? image(media) : video(media);
            // 草稿已变化时丢弃处理结果并删除生成的文件。
            if (!draft.equals(draftId())){ AttachmentFiles.resolve(AttachmentProvider.folder(activity), item.getString("key")).delete(); return; }
            // The draft is checked again under the lock, so a concurrent clearDraft or consume
            // cannot interleave with this append; a stale result deletes its generated file
            // instead of being queued.
            synchronized(MediaAttachments.class){ if (!draft.equals(draftId())){ AttachmentFiles.resolve(AttachmentProvider.folder(activity), item.getString("key")).delete(); return; } JSONArray old=new JSONArray(prefs().getString("pending","[]")); old.put(new JSONObject().put("draftId",draft).put("attachment",item)); prefs().edit().putString("pending",old.toString()).commit(); }
            host.script("window.acceptPendingMedia&&window.acceptPendingMedia()");
        } catch(OutOfMemoryError e){ host.message("文件过大，手机暂时无法处理"); } catch(Exception e){ host.message(e.getMessage()==null ? "添加附件失败，请重试" : e.getMessage()); } finally { if(fromCamera)cancelCapture(); host.script("window.onMediaFinished&&window.onMediaFinished()"); } });
        return true;
    }

    /**
     * Splits the queue into this draft's attachments, which are returned as a JSON array, and the
     * rest, which are written back; on any parse error it returns "[]".
     */
    public String consume(String draft){ synchronized(MediaAttachments.class){ try { JSONArray old=new JSONArray(prefs().getString("pending","[]")), got=new JSONArray(), keep=new JSONArray(); for(int i=0;i<old.length();i++){ JSONObject item=old.getJSONObject(i); if(draft.equals(item.optString("draftId"))) got.put(item.getJSONObject("attachment")); else keep.put(item); } prefs().edit().putString("pending",keep.toString()).commit(); return got.toString(); } catch(Exception e){ return "[]"; } } }
    /**
     * id and key are both the generated file name; bytes and sha256 describe the final stored
     * file, not the source.
     */
    private JSONObject common(File file,String type,String mime,String name,String thumbnail,long duration) throws Exception { return new JSONObject().put("id",file.getName()).put("key",file.getName()).put("type",type).put("mime",mime).put("name",name).put("bytes",file.length()).put("sha256",AttachmentFiles.sha256(file)).put("thumbnail",thumbnail).put("duration",duration).put("createdAt",Instant.now().toString()); }
    /**
     * Names come from the provider's DISPLAY_NAME, cut to 150 characters, or fall back to the
     * given default.
     */
    private String displayName(Uri uri, String fallback){
        // 本应用自己拍摄的文件直接使用默认名称。
        if("cn.cynerio.shiji.attachments".equals(uri.getAuthority()) && uri.getLastPathSegment()!=null && uri.getLastPathSegment().startsWith("c_")) return fallback;
        try (Cursor c=activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)){ if(c!=null&&c.moveToFirst()&&c.getString(0)!=null) return c.getString(0).substring(0, Math.min(c.getString(0).length(), 150)); } catch(Exception ignored) {}
        return fallback;
    }
    /**
     * Builds a JPEG data URL whose longest side is at most 480 and never upscales; 1600×1200 gives
     * s=0.3 and a 480×360 preview. small is recycled only when scaling made a new bitmap.
     */
    private static String preview(Bitmap source) { float s=Math.min(1f,480f/Math.max(source.getWidth(),source.getHeight())); Bitmap small=Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*s)),Math.max(1,Math.round(source.getHeight()*s)),true); ByteArrayOutputStream out=new ByteArrayOutputStream(); small.compress(Bitmap.CompressFormat.JPEG,80,out); if(small!=source)small.recycle(); return "data:image/jpeg;base64,"+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP); }
    /**
     * Opens the URI three times, once each for bounds, pixels and EXIF orientation, since each
     * stream is read to its end.
     */
    private JSONObject image(Uri uri) throws Exception {
        BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
        try(InputStream in=activity.getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(in,null,bounds);} if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IOException("无法读取这张图片");
        // Halves the resolution until both sides fit within 2200; for 6000×4000 the sample grows
        // 1→2→4, giving about 1500×1000.
        BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=1; while(bounds.outWidth/options.inSampleSize>2200||bounds.outHeight/options.inSampleSize>2200)options.inSampleSize*=2;
        Bitmap decoded; try(InputStream in=activity.getContentResolver().openInputStream(uri)){decoded=BitmapFactory.decodeStream(in,null,options);} if(decoded==null)throw new IOException("不支持的图片格式");
        File output=new File(AttachmentProvider.folder(activity),"a_"+UUID.randomUUID().toString().replace("-","")+".jpg");
        Bitmap bitmap=decoded; try {
        // Unreadable EXIF data is ignored and the image is treated as upright.
        int orientation=ExifInterface.ORIENTATION_NORMAL; try(InputStream in=activity.getContentResolver().openInputStream(uri)){orientation=new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(Exception ignored)
        {}
        // Transpose and transverse are a rotation followed by a horizontal mirror; the rotated
        // copy replaces decoded, so the later scaling and recycling act on it.
        if(orientation!=ExifInterface.ORIENTATION_NORMAL){Matrix matrix=new Matrix(); switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(270);matrix.postScale(-1,1);} Bitmap oriented=Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),matrix,true); if(oriented!=decoded)decoded.recycle(); decoded=oriented; bitmap=decoded;}
        // Caps the longest side at 1600; 2000×1500 scales by 0.8 to 1600×1200, while 1500×1000
        // stays as it is.
        float scale=Math.min(1f,1600f/Math.max(decoded.getWidth(),decoded.getHeight())); bitmap=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true); if(bitmap!=decoded)decoded.recycle();
        // JPEG has no alpha, so transparent pixels are drawn onto white instead of being stored as
        // black.
        if(bitmap.hasAlpha()){ Bitmap flat=Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(flat); canvas.drawColor(Color.WHITE); canvas.drawBitmap(bitmap,0,0,null); bitmap.recycle(); bitmap=flat; }
        String thumbnail=preview(bitmap); try(FileOutputStream out=new FileOutputStream(output)){ if(!bitmap.compress(Bitmap.CompressFormat.JPEG,88,out))throw new IOException("图片写入失败"); }
        return common(output,"image","image/jpeg",displayName(uri,"拍摄照片.jpg"),thumbnail,0);
        } catch(Exception e){ output.delete(); throw e; } finally { bitmap.recycle(); }
    }
    /**
     * Copies the video unchanged under a suffix taken from its MIME type, then checks it with
     * MediaMetadataRetriever before building the record.
     */
    private JSONObject video(Uri uri) throws Exception {
        // Unknown or missing MIME types are stored with an mp4 suffix.
        String mime=activity.getContentResolver().getType(uri); if(mime==null)mime="video/mp4"; String suffix=mime.equals("video/webm")?"webm":mime.equals("video/quicktime")?"mov":mime.equals("video/x-matroska")?"mkv":mime.equals("video/3gpp")?"3gp":"mp4";
        File output=new File(AttachmentProvider.folder(activity),"a_"+UUID.randomUUID().toString().replace("-","")+"."+suffix); long limit=250L*1024*1024;
        // Copies in 64 KiB chunks and stops once the running total passes 250 MiB; a partial copy
        // is deleted on any error, including running out of memory.
        try(InputStream input=activity.getContentResolver().openInputStream(uri); OutputStream fileOut=new FileOutputStream(output)) { if(input==null)throw new IOException("无法读取视频"); byte[] buffer=new byte[65536]; long total=0; for(int n;(n=input.read(buffer))!=-1;){ total+=n; if(total>limit)throw new IOException("单个视频暂支持 250 MB 以内"); fileOut.write(buffer,0,n); } } catch(Exception | OutOfMemoryError e){ output.delete(); throw e; }
        String thumbnail="";
        // A missing duration makes parseLong throw, which deletes the copy. On API 27 and up the
        // first frame is decoded already bounded to 480; older versions decode it at full size and
        // leave the scaling to preview.
        MediaMetadataRetriever retriever=new MediaMetadataRetriever(); try { retriever.setDataSource(output.getAbsolutePath()); if(!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) throw new IOException("选择的文件没有可读的视频轨道"); long duration=Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); Bitmap frame=Build.VERSION.SDK_INT>=27 ? retriever.getScaledFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,480,480) : retriever.getFrameAtTime(0); if(frame!=null){ thumbnail=preview(frame); frame.recycle(); }
        return common(output,"video",mime,displayName(uri,"拍摄视频.mp4"),thumbnail,duration);
        } catch(Exception | OutOfMemoryError e){ output.delete(); throw e; } finally { retriever.release(); }
    }

    /**
     * Opens a stored attachment in another app with a read grant, after checking that the resolved
     * file still exists.
     */
    public void open(String key){
        activity.runOnUiThread(() -> { try { if(!AttachmentFiles.resolve(AttachmentProvider.folder(activity),key).isFile())throw new IOException("附件文件已不存在，请从完整备份恢复"); Uri uri=AttachmentProvider.uri(key); activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,activity.getContentResolver().getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch(Exception e){ host.message(e instanceof ActivityNotFoundException ? "没有可打开此文件的应用" : e.getMessage()); } });
    }
}
