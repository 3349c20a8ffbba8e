/*
 * Extracts a zip document into a target document folder. expand runs expandMain on a worker thread
 * and then posts onFinish on the handler; expandMain retries with a second entry-name charset,
 * expandSub writes each entry, and createSubDir and createSubDoc map entry paths to folders and
 * files. Input first passes through WinZipInputStream, which discards bytes ahead of the first
 * ZIP_LOCAL marker.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * expand() の第1引数のdocumentFileの圧縮ファイルを第2引数のdocumentFile 上に展開
 */
public class Unzip{
    Context m_context;
    Handler m_handler;
    Runnable m_onFinish;
    public Unzip( Context context,Handler handler,Runnable onFinish ){
        m_context = context;
        m_handler = handler;
        m_onFinish = onFinish;
    }

    /**
     * onFinish is posted even when extraction fails, and runs only if both handler and callback
     * are non-null.
     */
    public void expand(final DocumentFile zipFile, final DocumentFile expandTo ){
        new Thread( new Runnable(){
            @Override
            public void run() {
                expandMain(zipFile,expandTo);
                if( m_handler != null && m_onFinish != null ){
                    m_handler.post(m_onFinish);
                }
            }
        }).start();
    }


    /**
     * Each attempt reopens the document. Success or an IOException ends the loop; any other
     * exception tries the next charset, leaving entries already written in place. Returns false
     * only when the document cannot be opened.
     */
    public boolean expandMain(DocumentFile zipFile, DocumentFile expandTo ){

        String[] ce = new String[]{"UTF-8","Windows-31j"};
        for( String ec : ce ) {
            BufferedInputStream bis = null;
            try {
                bis = new DocIoUtil(m_context).getBufferedInputStream(zipFile);
            } catch (FileNotFoundException e) {
            }
            if (bis == null ) return false;
            ZipInputStream zis = new ZipInputStream(new WinZipInputStream(bis),Charset.forName(ec));
            boolean done = false;
            try {
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {
                    expandSub( zis, entry, expandTo);
                    zis.closeEntry();
                }
                done = true;
            } catch (IOException e) {
                done = true;
            } catch (Exception e) {
            }
            try {
                zis.close();
            } catch (IOException e) {
            }

            if( done ) break;  // IOException 以外のエラーでは次の文字コードで再試行する
        }

        return true;
    }

    protected boolean expandSub(ZipInputStream zis, ZipEntry entry,DocumentFile expandTo ) throws IOException {
        if( entry.isDirectory() ) {
            createSubDir( expandTo, entry.getName());
            return true;
        }

        // Null means the path could not be placed, such as a leading ".." or a clash between a
        // file and a folder; the entry is skipped and closeEntry passes over its data.
        DocumentFile df = createSubDoc( expandTo, entry.getName());
        if( df == null ) return true;

        BufferedOutputStream bos = new DocIoUtil(m_context).getBufferedOutputStream(df);
        if (bos == null) return true;
        byte[] buf = new byte[1024];
        int len;

        // The ZipInputStream signals end of data at the end of the current entry, so this copies
        // one entry only.
        while ((len = zis.read(buf)) > 0) {
            bos.write(buf,0,len);
        }
        bos.close();
        return true;
    }


    protected DocumentFile createSubDoc(DocumentFile top , String name){
        // Walking backwards lets a ".." drop the component before it: "a/../b" yields [b], "../b"
        // returns null, and "." is ignored.
        String[] names = name.split("[/]",0);
        if( names.length == 0 ) return null;
        List<String> lname = new ArrayList<String>();
        int i;

        for( i=names.length-1; i>=0; --i ){
            if( names[i].equals(".")){
            }else if(names[i].equals("..") ){
                if( i <= 0 ) return null;
                --i;
            }else{
                lname.add(0, names[i] );
            }
        }

        if( lname.size() == 0 ) return null;

        // Intermediate components reuse an existing folder, create a missing one, and abort with
        // null at a same-named file.
        for( i=0; i < lname.size()-1; ++i ){
            String n = lname.get(i);
            DocumentFile sdf = top.findFile(n);
            if( sdf != null ){
                if (sdf.isDirectory())  top = sdf;
                else    return null;
            }else{
                top = top.createDirectory(n);
            }
        }
        String n = lname.get(lname.size()-1);
        DocumentFile sdf = top.findFile(n);
        // An existing file is returned to be written over; an existing folder makes the entry
        // unusable.
        if( sdf != null ) {
            if( sdf.isDirectory() ) return null;
        }else{
            sdf = DocIoUtil.createFile(top,n,null);
        }
        return sdf;
    }

    /**
     * Same path rules as createSubDoc, but every component becomes a folder; returns the deepest
     * one.
     */
    protected DocumentFile createSubDir(DocumentFile top , String name){
        String[] names = name.split("[/]",0);
        if( names.length == 0 ) return null;
        List<String> lname = new ArrayList<String>();
        int i;

        for( i=names.length-1; i>=0; --i ){
            if( names[i].equals(".")){
            }else if(names[i].equals("..") ){
                if( i <= 0 ) return null;
                --i;
            }else{
                lname.add(0, names[i] );
            }
        }

        if( lname.size() == 0 ) return null;
        DocumentFile sdf = top;

        for(i=0; i < lname.size(); ++i) {
            String n = lname.get(i);
            DocumentFile found = sdf.findFile(n);
            if (found != null) {
                if (found.isDirectory()) sdf = found;
                else return null;
            } else {
                sdf = sdf.createDirectory(n);
            }
        }
        return sdf;
    }

    public class WinZipInputStream extends FilterInputStream {
        public WinZipInputStream(InputStream in) {
            super(in);
        }
        /*
           504b0304 から始まるバイト列が現れるまで最初の1回だけスキップする
         */
        public final byte[] ZIP_LOCAL = {0x50,0x4b,0x03,0x04};
        /**
         * ip counts marker bytes matched in sequence while scanning; op counts marker bytes
         * already handed back to the reader.
         */
        protected int ip,op;
        @Override
        public int read() throws IOException {
            // Scans only until the first match, after which ip stays at 4; end of stream before a
            // match makes every read return -1.
            while( ip < ZIP_LOCAL.length ){
                int b = super.read();
                if( b < 0 ) break;
                if( b == ZIP_LOCAL[ip] ) ip++;
                else ip=0;
            }
            if( ip < ZIP_LOCAL.length ) return -1;
            // Replays the consumed marker so ZipInputStream still sees a complete header.
            if( op < ZIP_LOCAL.length ) return ZIP_LOCAL[op++];
            return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Pending marker bytes come one at a time through read(), which also runs the scan,
            // and the rest of the buffer from the underlying stream: with len 1024 and op 0 it
            // returns 4 plus up to 1020 more, or just 4 at end of stream.
            if( op < ZIP_LOCAL.length ){
                int lp = ZIP_LOCAL.length - op;
                int i;
                if( lp > len) lp = len;
                for(i=0;i<lp; ++i){
                    int sb = read();
                    if(sb < 0 ) break;
                    b[i+off] = (byte)sb;
                }
                if( i < lp ) {
                    if( i <= 0 ) return -1;
                    return i;
                }
                if( lp >= len ) return lp;
                int result = super.read(b, off + lp, len - lp);
                if(result<0) result = 0;
                return lp+result;
            }
            return super.read(b, off, len);
        }
    }
}
