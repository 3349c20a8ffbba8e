/*
 * Queues HTTP downloads with the system DownloadManager into the public Downloads folder and
 * watches for their completion. onDownload picks a file name from the Content-Disposition header
 * or the URL and builds a request with an optional MIME type and cookie. It then stores the
 * returned id in m_downloadId and registers a CompleteReceiver. The receiver ignores broadcasts
 * for other ids, queries the stored id's status and unregisters itself once that download succeeds
 * or fails. Only the most recent id is kept, so broadcasts for earlier downloads queued here are
 * ignored.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

public class DownloadUtil {
    protected Context m_context = null ;
    protected BmsWindowLink m_wl = null ;
    protected CompleteReceiver m_completeReceiver;
    protected long m_downloadId ;
    /**
     * Gates every log message sent through m_wl; the constructor sets it false.
     */
    protected boolean m_debugMode ;
    public DownloadUtil(Context ctx) {
        m_debugMode = false ;
        m_context = ctx ;
        m_wl = BmsWindowLink.getInstance() ;
    }

    public void onDownload(String urlString, String contentDispo, String contentType, String cookie) {
        DownloadManager downloadManager;
        DownloadManager.Request request;

        if(m_debugMode) {
	        m_wl.sendLogText(String.format("Download: %s, %s\r\n", urlString, contentDispo));
        }
        String filename = "" ;
        // Example: attachment; filename="docs/report.pdf" yields "docs/report.pdf", loses its
        // quotes, then loses everything up to the last slash or backslash, giving report.pdf.
        String Disposition[] = contentDispo.split("filename=") ;
        if( Disposition.length > 1) {
            filename = Disposition[1].replaceAll("\"","") ;
            filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1) ;
        }
        if(filename.length() == 0) {
            // Falls back to the last URL segment, so a URL ending in /files/data.zip gives
            // data.zip.
            String pathes[] = urlString.split("/") ;
            filename = pathes[pathes.length - 1] ;
        }
        // The do/while(false) block exists only so break can leave it. An empty name becomes
        // download.bin, and a name starting with a dot, such as .zip, becomes download.zip.
        do {
            if(filename.length() == 0) {
                filename = "download.bin";
                break;
            } else if( filename.startsWith(".")) {
                filename = "download" + filename;
                break;
            }
        }while(false) ;

        request = new DownloadManager.Request(Uri.parse(urlString));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if ( contentType != null )
            request.setMimeType(contentType);
        request.setShowRunningNotification(true);
        request.setTitle(filename);
        if( cookie != null )
            request.addRequestHeader("Cookie", cookie);

        //  ダウンロード先の設定 (パブリックなフォルダに設定すればコンテントプロバイダで読み取れる...はず)
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE );
        // The file lands in the public Downloads directory under the derived name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);



        //  リクエストを投げる

        downloadManager = (DownloadManager)m_context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver compares incoming broadcasts against this id, and each later call
        // overwrites it.
        m_downloadId = downloadManager.enqueue(request);

        registerCompleteReceiver();

    }


    /**
     * Registers only while m_completeReceiver is null, so repeated downloads do not add duplicate
     * receivers.
     */
    protected void registerCompleteReceiver() {
        if( m_completeReceiver == null ) {
            m_completeReceiver = new CompleteReceiver();
            m_context.registerReceiver(
                    m_completeReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     *  通知を受け取る BroadcastReceiver 。
     *  Manifest に記述することも出来るが、
     *  動的に登録可能
     */
    public class CompleteReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean unregister = false ;
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Broadcasts for any other download id pass through without changing anything.
                if(downloadId == m_downloadId) {
                    DownloadManager.Query req_query = new DownloadManager.Query() ;
                    req_query.setFilterById(downloadId) ;
                    DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(req_query);
                    // An empty cursor leaves unregister false, so the receiver keeps listening.
                    if(cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ;
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) ;

                        // Paused, pending and running only log; success and failure also set
                        // unregister.
                        do {
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                int localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI) ;
                                String uriString = cursor.getString(localUriIdx) ;
                                unregister = true ;
                                if(m_debugMode) {
                                    m_wl.sendLogText(String.format("Download succeeded: %d\r\n", reason));
                                }
                                break;
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                unregister = true ;
                                if(m_debugMode) {
                                    m_wl.sendLogText(String.format("Download failed: %d\r\n", reason));
                                }
                                break;
                            } else if (status == DownloadManager.STATUS_PAUSED) {
                                if(m_debugMode) {
                                    m_wl.sendLogText(String.format("Download paused: %d\r\n", reason));
                                }
                                break;
                            } else if (status == DownloadManager.STATUS_PENDING) {
                                if(m_debugMode) {
                                    m_wl.sendLogText(String.format("Download pending: %d\r\n", reason));
                                }
                                break;
                            } else if (status == DownloadManager.STATUS_RUNNING) {
                                if(m_debugMode) {
                                    m_wl.sendLogText(String.format("Download running: %d\r\n", reason));
                                }
                                break;
                            }
                        }while(false) ;
                    }
                    cursor.close();
                    // Unregisters from m_context, the context it was registered with, rather than
                    // the broadcast's context argument.
                    if(unregister)
                        m_context.unregisterReceiver(this) ;
                }
            }
        }
    }

}
