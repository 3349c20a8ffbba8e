/*
 * Copies a stream into shared storage through MediaStore on API 30 and later. saveData(name,
 * stream) derives a MIME type from the file name's extension and picks the audio, image, video or
 * Downloads collection by its prefix. It then inserts a pending entry and copies the bytes with
 * the stream overload. Finally it either clears the pending flag or deletes the entry.
 * getExtension supplies the extension.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaStoreUtil {

    /**
     * 64 KiB, used both for the copy array and for the BufferedInputStream.
     */
    private final int BUFFER_SIZE = 65536;

    private Context m_context;

    public MediaStoreUtil(Context context) {

        m_context = context;
    }

    // メディアストアに保存
    @RequiresApi(api = Build.VERSION_CODES.R)
    protected boolean saveData( String fileName, InputStream inputStream )
    {
        // MimeType調べる
        String extension = getExtension(fileName);
        // Fallback when there is no extension or MimeTypeMap knows none. It matches none of the
        // media prefixes, so such files go to Downloads.
        String mimetype = "Application/Octet-Stream";
        if ( extension != null ) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mt = mime.getMimeTypeFromExtension(extension);
            if ( null != mt ) {
                mimetype = mt;
            }
        }
        ContentValues value = new ContentValues();
        Uri collection;
        // Only the type prefix picks the collection: "image/png" goes to Images, and "text/plain"
        // goes to Downloads. Every branch marks the entry IS_PENDING 1.
        if(mimetype.startsWith("audio")){
            //
            // AUDIO
            //
            value.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            value.put(MediaStore.Audio.Media.MIME_TYPE, mimetype);
            value.put(MediaStore.Audio.Media.IS_PENDING, 1);
            collection= MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }else if(mimetype.startsWith("image")){
            //
            // IMAGE
            //
            value.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            value.put(MediaStore.Images.Media.MIME_TYPE, mimetype);
            value.put(MediaStore.Images.Media.IS_PENDING, 1);
            collection= MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }else if(mimetype.startsWith("video")){
            //
            // VIDEO
            //
            value.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            value.put(MediaStore.Video.Media.MIME_TYPE, mimetype);
            value.put(MediaStore.Video.Media.IS_PENDING, 1);
            collection= MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }else{
            //
            // DOWNLOAD
            //
            value.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            value.put(MediaStore.Downloads.MIME_TYPE, mimetype);
            value.put(MediaStore.Downloads.IS_PENDING, 1);
            collection= MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        ContentResolver resolver = m_context.getApplicationContext().getContentResolver();
        // The entry is created pending, and the output stream opened on it below receives the
        // bytes.
        Uri item = resolver.insert(collection, value);

        boolean saved = false;
        try {
            // On a write failure the pending entry is removed and false is returned.
            boolean copied;
            try (OutputStream outputStream = m_context.getApplicationContext().getContentResolver().openOutputStream(item)){
                copied = saveData( inputStream, outputStream);
            }
            saved = copied;
        } catch (IOException ex) {
            //
        }
        // A copy that failed or threw removes the pending entry before returning false.
        if (!saved) {
            resolver.delete(item, null, null);
            return false;
        }
        value.clear();
        // Clearing IS_PENDING publishes the entry. The Video constant names the same MediaColumns
        // column as the Audio, Images and Downloads ones, so it works for every collection here.
        value.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(item,value,null,null);
        return true;
    }

    /**
     * Copies in chunks of up to BUFFER_SIZE bytes until read returns -1, then flushes. result
     * becomes true only after the flush, so a read or write error returns false.
     */
    protected boolean saveData( InputStream inputStream, OutputStream outputStream )
    {
        boolean result = false;
        try {
            byte[] data = new byte[ BUFFER_SIZE ];
            int start = 0;
            int length = 0;
            // Closing the BufferedInputStream also closes the caller's inputStream.
            try ( final BufferedInputStream bis =
                          new BufferedInputStream( inputStream, BUFFER_SIZE ) ) {
                while(( length = bis.read( data )) != -1) {
                    outputStream.write( data, start, length );
                }
                outputStream.flush();
                result = true;
            }
        }
        catch ( IOException e ) {
            // 書き込み完了後のクローズ失敗は成功扱い
            return result;
        }
        return result;
    }

    /**
     * 拡張子を取得する
     * @param fileName ファイル名
     * @return No extension.の場合はnull
     */
    protected static String getExtension( String fileName )
    {
        // fileName must not be null. Examples: "a/b.c/file" keeps "file" after the last slash and
        // has no dot, giving null; "song.tar.mp3" gives "mp3"; "name." gives an empty string.
        String work = fileName;
        // スラッシュの最後の位置を検索
        int slash = work.lastIndexOf("/");
        // 存在すれば
        if (slash >= 0) {
            // スラッシュ以降を切り取り
            work = work.substring(slash + 1);
        }
        // ドットの最後の位置を検索
        int dot = work.lastIndexOf(".");
        // 存在すれば
        if (dot >= 0) {
            // ドット以降を切り取り、返す
            return work.substring(dot + 1);
        }
        return null;
    }


}
