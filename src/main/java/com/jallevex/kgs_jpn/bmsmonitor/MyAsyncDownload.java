/*
 * Downloads one URL in the background and saves it as a file, then shows a result toast on the UI
 * thread. onRequest stores the request and starts the task; doInBackground runs processDownload,
 * which opens the connection and sets up HTTP (method, cookies, manual redirects). It then takes a
 * file name from Content-Disposition or the URL and writes the data either through MediaStoreUtil
 * or to a user-chosen folder, falling back to the app's Downloads directory. prepareFile fills
 * outputFile, outputDoc and outputFilename for saveData to read. m_doneMessage is set in the
 * background and read by onPostExecute, and any IOException ends the download without a message.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MyAsyncDownload extends AsyncTask<String, Void, String> {
    private File outputFile;
    private DocumentFile outputDoc;
    private String outputFilename;
    private Context m_context;
    private String m_doneMessage;
    /**
     * Receives diagnostic log text, but only when m_debugMode is true.
     */
    protected BmsWindowLink m_wl;
    protected boolean m_debugMode = false;

    private String urlString;
    private String contentDisposition;
    private String mimetype;
    /**
     * Tab-separated as "method<TAB>field<TAB>body"; the middle field is not used, and it is
     * cleared once read.
     */
    private String requestedParams;
    private String cookies;

    /**
     * Both timeouts are in milliseconds: 10 seconds to read and 30 seconds to connect.
     */
    private final int TIMEOUT_READ = 10000; // タイムアウトとなるまでの時間
    private final int TIMEOUT_CONNECT = 30000; // タイムアウトとなるまでの時間
    private final int BUFFER_SIZE = 65536;

    public MyAsyncDownload(Context context) {
        m_context = context;
        m_wl = BmsWindowLink.getInstance();
    }

    public void onRequest(String url, String contentDisposition, String mimetype, String params, String cookies) {
        urlString = url;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        requestedParams = params;
        this.cookies = cookies;

        // The string argument is ignored by doInBackground. AsyncTask allows execute only once per
        // instance, so each download needs a new MyAsyncDownload.
        execute("");
    }

    @Override
    protected String doInBackground(String... strings) {
        processDownload();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        // A null message means the download failed quietly, wrote under 10 bytes, or went through
        // MediaStore, and no toast is shown.
        if (m_doneMessage != null) MainActivity.requestToastMessage(m_doneMessage);
    }

    protected void processDownload() {
        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            conn.setReadTimeout(TIMEOUT_READ);
            conn.setConnectTimeout(TIMEOUT_CONNECT);

            // HTTP通信の場合はコネクション設定を行う
            if (conn instanceof HttpURLConnection) {
                // A null return is reported to the user as a failed download; a thrown IOException
                // falls through to the silent catch below.
                conn = setupHttpURLConnection((HttpURLConnection) conn, cookies);
                if (conn == null) {
                    m_doneMessage = m_context.getText(R.string.download_failed).toString();
                    return;
                }
            }

            // 出力ファイルを準備する
            String filename = getFileName();
            ApplicationSettings settings = ApplicationSettings.getInstance(null);
            // The MediaStore path skips prepareFile and saveData, so outputFilename stays unset
            // and no done message is built.
            if (settings != null && settings.saveFileToMediaStore) {
                // MediaStoreに保存する。
                InputStream in = conn.getInputStream();
                MediaStoreUtil mediaStore = new MediaStoreUtil(m_context);
                mediaStore.saveData(filename, in);
            } else {
                if (prepareFile(filename)) {
                    saveData(conn);
                }
            }

        } catch (IOException ex) {
            ;
        }
    }

    private HttpURLConnection setupHttpURLConnection(HttpURLConnection conn, String cookies) throws IOException {
        boolean isHttps = (conn instanceof HttpsURLConnection) ? true : false;

        if (m_debugMode) m_wl.sendLogText("HTTP connection setup:\r\n");
        String method = "GET";
        String postParams = null;
        if (requestedParams != null) {
            if (m_debugMode) m_wl.sendLogText(String.format("RequestParams: %s\r\n", requestedParams));
            // The limit of 3 keeps tabs inside the body. For example, "post\tx\ta=1\tb" gives
            // method POST and body "a=1\tb". Any other field count leaves the method as GET.
            String[] list = requestedParams.split("\t", 3);
            // Clearing the parameters means a redirected request, handled by the recursive call
            // below, goes out as a plain GET with no body.
            requestedParams = null;
            if (list.length == 3) {
                method = list[0].toUpperCase();
                postParams = list[2];
            }
        }
        if (m_debugMode) m_wl.sendLogText(String.format("Method: %s\r\n", method));

        if (method.equals("POST")) {
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Redirects are followed by hand so that each hop's Set-Cookie can be stored and the
            // next URL's cookies can be sent.
            conn.setInstanceFollowRedirects(false);
        } else {
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setInstanceFollowRedirects(false);
        }

        // Webviewで読み込んだクッキーをコネクションに追加する
        if (cookies != null) {
            if (m_debugMode) m_wl.sendLogText(String.format("Add cookies: %s\r\n", cookies));
            conn.addRequestProperty("Cookie", cookies);
        }

        try {
            conn.connect();

            // postデータを作成する
            if (postParams != null) {
                if (m_debugMode) m_wl.sendLogText(String.format("Output post params: %s\r\n", postParams));
                // The body is encoded with the platform default charset and written after connect,
                // before the response code is read.
                byte[] buff = postParams.getBytes();
                OutputStream out = conn.getOutputStream();
                out.write(buff, 0, buff.length);
                out.flush();
                out.close();
            }

            // レスポンスコードの確認
            final int status = conn.getResponseCode();
            if (m_debugMode) m_wl.sendLogText(String.format("Code: %d\r\n", status));

            // Cookieの更新
            String strCookies = conn.getHeaderField("Set-Cookie");
            if (strCookies != null) {
                if (m_debugMode) m_wl.sendLogText("SetCookies: " + strCookies + "\r\n");
                CookieManager cm = CookieManager.getInstance();
                // Stores the server's cookie under this connection's URL so that the CookieManager
                // lookup for a redirect target can return it.
                cm.setCookie(conn.getURL().toString(), strCookies);
            }

            // ヘッダをデバッグ用に出力する
            if (m_debugMode) dumpHeaders(conn);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    // successful connection
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // we were redirected! Kick off the new
                    // request.
                    String location = conn.getHeaderField("Location");
                    if (m_debugMode) m_wl.sendLogText("Redirected to: " + location + "\r\n");
                    conn.disconnect();

                    URL url2 = new URL(conn.getURL(), location);
                    conn = (HttpURLConnection) url2.openConnection();

                    conn.setReadTimeout(TIMEOUT_READ);
                    conn.setConnectTimeout(TIMEOUT_CONNECT);

                    // Webviewで読み込んだクッキーをコネクションに追加する
                    String nextCookies = CookieManager.getInstance().getCookie(url2.toString());
                    if (conn instanceof HttpURLConnection) {
                        // The recursion sets up the new hop from scratch, with fresh timeouts and
                        // that URL's cookies, and returns its final connection.
                        return setupHttpURLConnection(conn, nextCookies);   //再帰処理
                    }
                    break;
                default:
                    if (m_debugMode) m_wl.sendLogText("Lab19\r\n");
                    // Any status other than 200, 201, 301, 302 or 303 aborts the download through
                    // this exception.
                    throw new IOException("Response code is" + Integer.toString(status));
            }

        } catch (RuntimeException runtimeExcept) {
            final String stackTrace = ErrorString.StackTrace(runtimeExcept);
            if (m_debugMode) m_wl.sendLogText(String.format("Lab18: %s\r\n", stackTrace));

            throw runtimeExcept;
        }

        if (m_debugMode) m_wl.sendLogText("Ready to download\r\n");
        return conn;
    }

    // セキュリティの設定のみを行う
    private HttpsURLConnection setupHttpsURLConnection(HttpsURLConnection conn) throws IOException {
        if (m_debugMode) m_wl.sendLogText("Modify HTTPS security supports.\r\n");

        // 標準の証明書検証を用いる
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            // Passing nulls makes the context use the platform's default key managers, trust
            // managers and random source.
            sc.init(null, null, null);
        } catch (Exception ignored) {
        }

        conn.setRequestMethod("GET");
        conn.setSSLSocketFactory(sc.getSocketFactory());

        return conn;
    }

    protected String getFileName() {
        // filenameを取得する。
        String[] tmps = contentDisposition.split("filename=");
        String filename = (tmps.length > 1) ? tmps[1].replaceAll("\"","") : "";
        // ディレクトリ部分を取り除き、ファイル名のみを使う
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        if (sep >= 0) {
            filename = filename.substring(sep + 1);
        }
        if (filename.length() == 0) {
            // With no usable header name, the last path segment of the URL is used.
            String[] list = urlString.split("/");
            filename = list[list.length - 1];
        }
        if (filename.length() == 0) {
            filename = "download.bin";
        } else if (filename.startsWith(".")) {
            // A name that is only an extension, such as ".pdf", becomes "download.pdf".
            filename = "download" + filename;
        }
        return filename;
    }

    protected boolean prepareFile(String filename) {
        // The user-chosen storage location is only tried on API level 24 and above; otherwise, or
        // when it fails, the app's own external Downloads directory is used.
        if (Build.VERSION.SDK_INT >= 24) {
            // DocumentFileの設定があれば保存する。
            // (0.〜)ディレクトリであることを確認する。
            // (1.)存在することを確認する。
            // (2.〜) 階層を降りる。
            // (last.) ファイルを生成する。
            VolumeUtil util = new VolumeUtil(m_context);
            Uri docUri = util.loadStorageUri("UserDownload");
            if (docUri != null) {
                DocumentFile parent = null;

                if (docUri.getScheme().equals("file")) {
                    // フォルダを指定している。
                    parent = DocumentFile.fromFile(new File(docUri.getPath()));
                } else {
                    // ドキュメントツリーのルートディレクトリを取得する。
                    parent = DocumentFile.fromTreeUri(m_context, docUri);

                    // 降りる
                    String userSettings = util.loadStoragePath("UserDownload");
                    if (userSettings != null && userSettings.length() > 0) {
                        // Walks down the semicolon-separated folder names and stops at the first
                        // one that is missing or not a directory. For example, "Music;New" with
                        // only Music present saves into Music.
                        String[] layers = userSettings.split(";", 0);
                        for (int j = 0; j < layers.length; j++) {
                            DocumentFile find = parent.findFile(layers[j]);
                            if (find != null && find.exists() && find.isDirectory()) {
                                parent = find;
                            } else {
                                break;
                            }
                        }
                    }
                }

                // ファイルを生成する。
                DocumentFile file = parent.createFile(null, filename);
                if (file != null) {
                    outputFilename = filename;
                    outputDoc = file;
                    return true;
                }
            }
        }

        // アプリ用のダウンロードディレクトリに出力ファイルを準備する。
        File dir = m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();

        outputFilename = filename;
        outputFile = new File(dir, filename);
        // Both exits return true, so processDownload always goes on to saveData once this method
        // returns.
        return true;
    }

    protected void saveData(URLConnection conn) throws IOException {
        // ファイルのデータを取得する
        InputStream in = conn.getInputStream();
        byte[] buff = new byte[BUFFER_SIZE];
        BufferedInputStream bin = new BufferedInputStream(in, BUFFER_SIZE);

        OutputStream out = null;
        // A document from prepareFile takes priority; a file-scheme document is opened as a plain
        // file, and any other URI goes through the ContentResolver.
        if (outputDoc != null) {
            Uri uri = outputDoc.getUri();
            if (uri.getScheme().equals("file")) {
                File f = new File(uri.getPath());
                out = new FileOutputStream(f);
            } else {
                out = m_context.getContentResolver().openOutputStream(uri);
            }
        } else if (outputFile != null) {
            out = new FileOutputStream(outputFile);
        }
        if (out == null) {
            // 出力先が確保できなかった
            return;
        }

        long bytes = 0;
        int len;
        // Copies in 64 KiB chunks and counts the bytes for the result message.
        while( (len = bin.read(buff)) != -1) {
            out.write(buff, 0, len);
            bytes += len;
        }
        out.flush();
        out.close();
        bin.close();

        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        }

        if (m_debugMode) m_wl.sendLogText(String.format("Downloaded: %d bytes.\r\n", bytes));
        // Picks the unit by size, using integer division. For example, 15,000,000 bytes gives 14
        // MB, 20,000 bytes gives 19 KB, and fewer than 10 bytes gives no message.
        if (bytes >= 10 * 1024 * 1024)
            m_doneMessage = String.format(m_context.getText(R.string.downloaded_mega_bytes).toString(), bytes / 1024 / 1024, outputFilename);
        else if (bytes >= 10 * 1024)
            m_doneMessage = String.format(m_context.getText(R.string.downloaded_killo_bytes).toString(), bytes / 1024, outputFilename);
        else if (bytes >= 10)
            m_doneMessage = String.format(m_context.getText(R.string.downloaded_bytes).toString(), bytes, outputFilename);
    }

    private void dumpHeaders(HttpURLConnection connection) {
        // Logs each header name with its values; it is only called in debug mode, and each line is
        // also guarded.
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (headerFields != null) {
            for (String key : headerFields.keySet()) {
                if (m_debugMode) m_wl.sendLogText(String.format("\t%s  = { ", key));
                for (String value : headerFields.get(key)) {
                    if (m_debugMode) m_wl.sendLogText(String.format("%s, ", value));
                }
                if (m_debugMode) m_wl.sendLogText("\t}\r\n");
            }
        }
    }
};
