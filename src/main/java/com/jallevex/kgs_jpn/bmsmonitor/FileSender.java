/*
 * Streams queued documents one after another as file-data commands through BMCommandManager.
 * addFile and addDir fill a request queue and running totals. send() takes the head request and
 * posts a start command, and startSending then runs a timer whose ticks post sendingTiming to the
 * handler, one chunk per tick. At end of file the next send() starts the following request, and an
 * empty queue resets the counters. Reads and command sends run on the handler's thread; the timer
 * thread only posts.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileSender {

    DocIoUtil m_docIoUtil;
    BMCommandManager m_cmdMgr;
    Handler m_handler;

    public FileSender(Context c, BMCommandManager cmdMgr, Handler handler) {
        m_docIoUtil = new DocIoUtil(c);
        m_cmdMgr = cmdMgr;
        m_handler = handler;
        requests = new ArrayList<FileSenderRequest>();
        dataBuffer = new byte[1024];
    }

    /**
     * True from the moment send() opens a stream until closeFile() clears it, including the gap
     * before the posted start command runs.
     */
    public boolean isDownloading() {
        return (is != null);
    }

    public boolean addFile(String name, DocumentFile file) {
        if (file.isDirectory()) {
            return addDir(name, file);
        }

        FileSenderRequest r = FileSenderRequest.create(m_docIoUtil, name, file);
        if (r != null) {
            requests.add(r);
            totalFiles++;
            totalBytes += r.fileSize;
            return true;
        }

        return false;
    }

    /**
     * Returns true if at least one file under the directory was queued. Subdirectories recurse
     * through addFile with the backslash-joined path, so parent "a" and directory "b" give "a\b".
     */
    public boolean addDir(String parent, DocumentFile dir) {
        boolean allLoaded = false;
        String path;

        if (parent.length() > 0) {
            path = String.format("%s\\%s", parent, dir.getName());
        } else {
            path = dir.getName();
        }
        for (DocumentFile file : dir.listFiles()) {
            allLoaded |= addFile(path, file);
        }
        return allLoaded;
    }

    /**
     * 1024 bytes every 200 ms is 307200 bytes a minute, the same rate as the timer. The division
     * rounds up, so 307201 bytes gives 2 minutes and 0 bytes gives 0.
     */
    public long getEstimatedSendingMins() {
        long bytesPerMin = (1024 * 300);
        return (totalBytes + bytesPerMin - 1) / bytesPerMin;
    }

    public boolean send() {
        if (requests.size() == 0) {
            endSending();
            return false;
        }

        // 先頭のリクエストを取得
        curRequest = requests.get(0);
        requests.remove(0);

        // InputStreamを開く
        try {
            is = new BufferedInputStream(curRequest.is);
        } catch (Exception e) {
            return false;
        }

        // 開始コマンドを送る
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Start header: four little-endian ints (file number counting from 1, this file's
                // size, total file count, total bytes, with the sizes cast to int), then the name
                // in the platform charset.
                byte[] nameBytes = curRequest.name.getBytes();
                byte[] data = new byte[nameBytes.length + 16];
                writeInt(data, 0, ++fileNo);
                writeInt(data, 4, (int)curRequest.fileSize);
                writeInt(data, 8, totalFiles);
                writeInt(data, 12, (int)totalBytes);
                for(int i=0; i<nameBytes.length; i++) {
                    data[16+i] = nameBytes[i];
                }
                m_cmdMgr.sendFileData_Command((byte) 0, data, data.length);
                // The timer starts only after the start command has gone out, so chunks never
                // precede their header.
                startSending();
            }
        });

        return true;
    }

    public void cancel() {
        requests.clear();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (is != null) {
            m_cmdMgr.sendFileData_Command((byte) 3, null, 0);
        }

        // A tick posted before the timer was canceled then finds is null and returns without
        // reading.
        closeFile();
        endSending();
    }

    protected void closeFile() {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
            is = null;
        }
        curRequest = null;
    }

    protected void startSending() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendingTiming();
                    }
                });
            }
        }, 500, 200); // 200ms ごとに送信を行う
    }

    protected void endSending() {
        // Resetting fileNo makes the next batch number its files from 1 again.
        fileNo = 0;
        totalFiles = 0;
        totalBytes = 0;
    }

    protected void sendingTiming() {
        if (is == null) {
            return;
        }
        try {
            // Each tick reads up to 1024 bytes. A result of 0 or -1 ends the file with command 2,
            // and a thrown read error is ignored so the next tick tries again.
            int byteRead = is.read(dataBuffer);
            if (byteRead > 0) {
                m_cmdMgr.sendFileData_Command((byte) 1, dataBuffer, byteRead);
            } else {
                m_cmdMgr.sendFileData_Command((byte) 2, null, 0);
                closeFile();
                timer.cancel();
                timer = null;
                // Chaining to send() moves on to the next queued file or, when the queue is empty,
                // resets the totals.
                send();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Little-endian order: 0x01020304 is written as 04 03 02 01 at offs through offs+3.
     */
    protected int writeInt(byte[] dst, int offs, int value) {
        dst[offs + 0] = (byte)(value & 0xff);
        dst[offs + 1] = (byte)((value >> 8) & 0xff);
        dst[offs + 2] = (byte)((value >> 16 )& 0xff);
        dst[offs + 3] = (byte)((value >> 24) & 0xff);
        return value;
    }

    Timer timer;
    List<FileSenderRequest> requests;
    FileSenderRequest curRequest;
    BufferedInputStream is;
    int fileNo;
    int totalFiles;
    long totalBytes;
    byte[] dataBuffer;
}
