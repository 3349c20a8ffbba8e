package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream access to documents, for both file: URIs (folders on the device) and content: URIs
 * (document trees chosen by the user).
 */
public class DocIoUtil {

    /**
     * 65536 bytes, used both as the stream buffer size and as the copy chunk size.
     */
    private final int BUFFER_SIZE = 65536;

    private Context m_context;

    public DocIoUtil(Context context) {
        m_context = context;
    }

    /**
     * Creates a file in dir. A file: folder gets the name as it is; a document tree is given the
     * MIME type of the extension (application/octet-stream when unknown), because the provider
     * needs one. Returns null on failure.
     */
    public static DocumentFile createFile(DocumentFile dir, String displayName, String mimeType) {
        if (dir == null || displayName == null)
            return null;
        // RawDocumentFile appends the extension of a given MIME type, so file: folders get none.
        if (mimeType == null && !dir.getUri().getScheme().equals("file")) {
            mimeType = "application/octet-stream";
            String extension = MediaStoreUtil.getExtension(displayName);
            if (extension != null) {
                // The extension is lowercased before the lookup because MimeTypeMap matches it
                // exactly, so JPG would not find jpg.
                String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                if (mt != null)
                    mimeType = mt;
            }
        }
        try {
            // A provider that throws gives the same null result as one that fails quietly.
            return dir.createFile(mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * file: URIs are opened on the path directly; a null from the content resolver becomes
     * FileNotFoundException, so callers have one failure path.
     */
    public InputStream getInputStream(Uri uri) throws FileNotFoundException {
        if (uri.getScheme().equals("file"))
            return new FileInputStream(new File(uri.getPath()));
        InputStream in = m_context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new FileNotFoundException(uri.toString());
        return in;
    }

    /**
     * For a file: URI, an existing file is truncated.
     */
    protected OutputStream getOutputStream(Uri uri) throws FileNotFoundException {
        if (uri.getScheme().equals("file"))
            return new FileOutputStream(new File(uri.getPath()));
        OutputStream out = m_context.getContentResolver().openOutputStream(uri);
        if (out == null)
            throw new FileNotFoundException(uri.toString());
        return out;
    }

    public DataOutputStream getDataOutputStream(Uri uri) throws FileNotFoundException {
        return new DataOutputStream(new BufferedOutputStream(getOutputStream(uri), BUFFER_SIZE));
    }

    public BufferedInputStream getBufferedInputStream(DocumentFile file) throws FileNotFoundException {
        return new BufferedInputStream(getInputStream(file.getUri()), BUFFER_SIZE);
    }

    public BufferedOutputStream getBufferedOutputStream(DocumentFile file) throws FileNotFoundException {
        return new BufferedOutputStream(getOutputStream(file.getUri()), BUFFER_SIZE);
    }

    /**
     * Returns the whole content, or null if it cannot be read.
     */
    public byte[] loadFile(Uri uri) {
        // The stream is closed on every path; a read error returns null, never partial content.
        try (InputStream in = getInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies src, a file or a whole folder, into destDir under the same name. With move, src is
     * deleted once everything was copied. Returns false if any part failed.
     */
    public boolean copyFile(DocumentFile src, DocumentFile destDir, boolean move) {
        boolean done = copySub(src, destDir);
        // src is deleted only after a full copy, so a failed move leaves it in place.
        if (done && move)
            done = src.delete();
        return done;
    }

    protected boolean copySub(DocumentFile src, DocumentFile destDir) {
        // Without a name there is nothing to create in destDir, so this item fails.
        String name = src.getName();
        if (name == null)
            return false;
        if (src.isDirectory()) {
            // listed before the copy is made, so a folder pasted into itself is copied once
            DocumentFile[] children = src.listFiles();
            DocumentFile dir = destDir.createDirectory(name);
            // If the folder cannot be created, none of its children are tried.
            if (dir == null)
                return false;
            boolean done = true;
            for (DocumentFile child : children) {
                // A failing child does not stop the others; it only makes the result false.
                if (!copySub(child, dir))
                    done = false;
            }
            return done;
        }

        // A null MIME type lets createFile choose one from the extension.
        DocumentFile dest = createFile(destDir, name, null);
        if (dest == null)
            return false;
        try (InputStream in = getInputStream(src.getUri());
             OutputStream out = getOutputStream(dest.getUri())) {
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
