/*
 * Keeps one mail attachment's content in its own file under a chosen directory and records its
 * display name, absolute file path, length and whether it is text; the four annotated fields are
 * written as XML attributes by Simple XML. Each data-taking constructor gets a unique file name
 * from getDataFileName, writes the content there, then records the path. Later calls read that
 * file back as text, copy it to another directory, export it to a document Uri or delete it. The
 * unannotated tempData flag is left out of the XML.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;

import org.simpleframework.xml.Attribute;

@SuppressWarnings("unused")
public class MailAttachment {
    @Attribute
    public String filename;
    /**
     * Absolute path of the stored copy; an empty string means there is no file, which removeFile
     * sets and saveToFile and removeFile check.
     */
    @Attribute
    public String path;
    /**
     * For the string constructor this is the character count of the string; for the stream and
     * MIME-part constructors it is the number of bytes written to the file.
     */
    @Attribute
    public int dataLen;
    @Attribute
    public boolean isText;

    /**
     * Set true by every data-taking constructor; the no-arg constructor and XML loading leave it
     * false.
     */
    public boolean tempData;

    /**
     * Used when the object is read back from XML; empty strings let removeFile and saveToFile take
     * the "no file" path instead of hitting null.
     */
    public MailAttachment() {
        filename = "";
        path = "";
    }

    /**
     * Writes the string through FileWriter, so the default charset is used; the path is recorded
     * even when the write fails.
     */
    public MailAttachment(String filename, File destDir, String data) {
        this.filename = filename;
        this.dataLen = data.length();
        this.isText = true;
        this.tempData = true;

        String dataFileName = getDataFileName();
        File file = new File(destDir, dataFileName);
        saveData(file, data);
        this.path = file.getAbsolutePath();
    }

    /**
     * isText comes only from a ".txt" name here, and dataLen is the byte count copied; the caller
     * keeps ownership of the stream and must close it.
     */
    public MailAttachment(String filename, File destDir, InputStream in) {
        this.filename = filename;
        this.dataLen = 0;
        this.isText = filename.endsWith(".txt");
        this.tempData = true;

        String dataFileName = getDataFileName();
        File file = new File(destDir, dataFileName);
        this.dataLen = saveData(file, in);
        this.path = file.getAbsolutePath();
    }

    /**
     * If saving the part fails, dataLen stays 0, isText stays false and the path still points at
     * the (possibly absent) file.
     */
    public MailAttachment(String filename, File destDir, Part bodyPart) {
        this.filename = filename;
        this.dataLen = 0;
        this.isText = false;
        this.tempData = true;

        String dataFileName = getDataFileName();
        File file = new File(destDir, dataFileName);
        try {
            MimeBodyPart mimeBodyPart = (MimeBodyPart) bodyPart;
            mimeBodyPart.saveFile(file);
            this.dataLen = (int) file.length();
            this.isText = bodyPart.isMimeType("text/*") || filename.endsWith(".txt");
        } catch (IOException e) {

        } catch (MessagingException e) {

        }
        this.path = file.getAbsolutePath();
    }

    /**
     * Only ever sets isText, never clears it, so a MIME text type found earlier is kept.
     */
    public void check() {
        if (filename != null) {
            if (filename.endsWith(".txt"))
                isText = true;
        }
    }

    /**
     * Shared by all instances and guarded by the class lock, so names stay increasing across
     * threads.
     */
    private static long lastDataFileTime = 0;

    public static String getDataFileName() {
        long dateTime = System.currentTimeMillis();
        synchronized (MailAttachment.class) {
            // Example: two calls that both read 1000 ms give 1000 then 1001, named
            // Attachment3e8.bin and Attachment3e9.bin.
            if (dateTime <= lastDataFileTime) dateTime = lastDataFileTime + 1;
            lastDataFileTime = dateTime;
        }
        // The name is "Attachment" plus the millisecond time in hex, raised past the last name
        // handed out so that attachments created in the same millisecond get distinct files.
        return String.format("Attachment%x.bin", dateTime);
    }

    /**
     * Returns true only after the whole string was written and the writer closed; on false the
     * file may be partial.
     */
    protected boolean saveData(File file, String data) {
        boolean done = false;
        try {
            FileWriter oFileWriter = new FileWriter(file);
            BufferedWriter oBufferedWriter = new BufferedWriter(oFileWriter);
            oBufferedWriter.write(data);
            oBufferedWriter.close();
            done = true;
        } catch (IOException e) {

        }
        return done;
    }

    /**
     * Copies the stream to its end in 1 KB chunks and returns the bytes written before any error;
     * the file is closed in finally either way.
     */
    protected int saveData(File file, InputStream in) {
        int size = 0;
        DataOutputStream os = null;

        try {
            os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
                size += len;
            }
            os.flush();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return size;
    }

    /**
     * Yields an empty string for non-text attachments, a missing or unreadable file, or bytes that
     * no tried charset reproduces exactly.
     */
    public String loadTextData() {
        if (!isText) return "";
        File file = new File(path);
        if (!file.exists()) return "";
        byte[] bytes = loadBinaryData(file);
        if (bytes == null) return "";
        String sTemp = byteArrayToString(bytes);
        if (sTemp == null) return "";
        return sTemp;
    }

    /**
     * Reads the whole file into memory; null only when the file cannot be opened, otherwise the
     * bytes read so far.
     */
    protected byte[] loadBinaryData(File file) {
        BufferedInputStream in = null;
        ByteArrayOutputStream boas = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
        try {
            boas = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) >= 0) {
                boas.write(buf, 0, len);
            }
        } catch (IOException e) {
            // keep whatever was read before the error
        } finally {
            try {
                in.close();
            } catch (IOException e) {

            }
        }
        if (boas == null) return null;
        return boas.toByteArray();
    }

    /**
     * Accepts a charset only if decoding then re-encoding gives back the exact same bytes, and the
     * first match in list order wins. Example: an invalid UTF-8 byte decodes to U+FFFD, which
     * re-encodes as EF BF BD, so UTF-8 is rejected and Windows-31j is tried next. Returns null
     * when none match.
     */
    protected static String byteArrayToString(byte[] bytes) {
        String[] encodes = new String[] {
                "UTF-8", "Windows-31j", "SJIS", "UTF-16"
        };
        for (String encode : encodes) {
            try {
                String s = new String(bytes, encode);
                byte[] b = s.getBytes(encode);
                if (Arrays.equals(bytes, b)) {
                    return s;
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        return null;
    }

    /**
     * Makes an independent copy with a new file name in destDir, or null if the source file is
     * missing or cannot be opened.
     */
    public MailAttachment copyFile(File destDir) {
        File file = new File(path);
        if (!file.exists()) return null;
        FileInputStream fIn = null;
        MailAttachment att = null;
        try {
            fIn = new FileInputStream(file);
            att = new MailAttachment(filename, destDir, fIn);
        } catch (IOException ioe) {

        } finally {
            try {
                if (fIn != null) fIn.close();
            } catch (IOException e) {
            }
        }
        // The stream constructor guesses isText from the name alone, so the source's flag is
        // copied over it.
        if (att != null)
            att.isText = this.isText;
        return att;
    }

    /**
     * Returns true when there was no path, false when the file is missing or not deleted; the path
     * is cleared in every case, so a second call returns true.
     */
    public boolean removeFile() {
        if (path.length() == 0) return true;
        File file = new File(path);
        boolean done = false;
        if (file.exists()) {
            try {
                if (!file.canWrite())
                    file.setWritable(true);
                done = file.delete();
            } catch (Exception e) {
                done = false;
            }
        }
        path = "";
        return done;
    }

    /**
     * Imports a document into the outgoing-mail store's data directory; returns null if the Uri
     * cannot be opened, and closes the stream itself.
     */
    public static MailAttachment loadFromDoc(Context context, String filename, Uri uri) {
        File destDir = MailStore.getOutMails(context).getDataDir();
        InputStream in = null;
        MailAttachment attachment = null;
        try {
            DocIoUtil docIo = new DocIoUtil(context);
            in = docIo.getInputStream(uri);
            attachment = new MailAttachment(filename, destDir, in);
        } catch (FileNotFoundException e) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }
        return attachment;
    }
    /**
     * Copies the stored file to the Uri in 4 KB chunks; false if there is no path, the file is
     * missing or any read or write fails.
     */
    public boolean saveToFile(Context context, Uri uri) {
        if (path.length() == 0) return false;
        File file = new File(path);
        if (!file.exists()) return false;
        boolean done = true;
        DocIoUtil docIo = new DocIoUtil(context);
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] buffer = new byte[4096];
            int readLength = 0;
            dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            dataOutputStream = docIo.getDataOutputStream(uri);
            while ((readLength = dataInputStream.read(buffer)) != -1) {
                dataOutputStream.write(buffer, 0, readLength);
            }
        } catch (FileNotFoundException e) {
            done = false;
        } catch (IOException e) {
            done = false;
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e1) {
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e1) {
                }
            }
        }
        return done;
    }
    /**
     * Name and human-readable size separated by a tab, e.g. for list display.
     */
    public String toString(Context context) {
        FileSizeUtil fsu = new FileSizeUtil(context);
        return String.format("%s\t%s", filename, fsu.getDispSize(dataLen));
    }
}
