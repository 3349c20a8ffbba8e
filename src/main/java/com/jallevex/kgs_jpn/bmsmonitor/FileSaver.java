package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Saves a file sent from the device, either as a plain file in the download folder or into the
 * MediaStore. Text is written as UTF-8.
 */
public class FileSaver {

    private Context m_context;

    public FileSaver(Context context) {
        m_context = context;
    }

    public boolean saveFile(String fileName, String text) {
        return saveFile(fileName, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The download task picks the target, the user's download folder or else the app's own
     * download directory, and writes the data as if it came from a connection.
     */
    public boolean saveFile(String fileName, final byte[] data) {
        MyAsyncDownload download = new MyAsyncDownload(m_context);
        // If no target can be prepared, nothing is written and false is returned.
        if (!download.prepareFile(fileName))
            return false;
        try {
            // A connection over the in-memory bytes. connect does nothing because no network is
            // involved.
            download.saveData(new URLConnection(null) {
                @Override
                public void connect() {
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(data);
                }
            });
        } catch (IOException e) {
            // Only IOException is turned into false; other exceptions reach the caller.
            return false;
        }
        return true;
    }

    public boolean saveMedia(String fileName, String text) {
        return saveMedia(fileName, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The MediaStore download collections exist from Android 11; earlier versions save a plain
     * file instead.
     */
    public boolean saveMedia(String fileName, byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MediaStoreUtil mediaStore = new MediaStoreUtil(m_context);
            // The result is whatever MediaStoreUtil reports; there is no fallback to a plain file
            // here.
            return mediaStore.saveData(fileName, new ByteArrayInputStream(data));
        }
        return saveFile(fileName, data);
    }
}
