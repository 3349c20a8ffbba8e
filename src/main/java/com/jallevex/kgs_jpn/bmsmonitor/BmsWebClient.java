/*
 * Configures a WebView for a browser activity and relays its events. Page callbacks play beep
 * strings, update the progress bar and title, and, when logging is enabled on the BmsWebView, send
 * log text through the command manager. After each page finishes, when bmsLink is enabled, the
 * page is scanned with the URL fragment after a delay. JavaScript alerts, confirms and prompts are
 * shown as BmsConfirmDlgParams dialogs, and downloads go to MyAsyncDownload using the cookies
 * saved at the last finished page. onCreate must run before the other methods, and none of the
 * WebView methods may be used after onDestroy.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class BmsWebClient {
    protected  WebBrowserActivity m_activity;
    protected  WebView m_webView;
    protected  Globals m_gbl;
    protected    Context m_context;
    protected BmsWebView m_bmsWebView;
    /**
     * Cookie string of the most recently finished page, written in onPageFinished and passed along
     * with each download; null until a page has finished.
     */
    protected String m_downloading_url_cookies;
    /**
     * When set, finished pages and new-window requests trigger a delayed scanPageInfo on the
     * BmsWebView.
     */
    protected boolean m_bmsLink;
    /// コンストラクタ。
    public BmsWebClient(WebBrowserActivity activity, WebView webView, BmsWebView bmsWebView, boolean bmsLinkEnabled) {
        m_context = activity;
        m_activity = activity;
        m_webView = webView;
        m_bmsWebView = bmsWebView;
        m_bmsLink = bmsLinkEnabled;
        m_gbl = activity.m_gbl;
    }
    public void onCreate(Bundle savedInstanceState) {
        // setAcceptThirdPartyCookies only exists from API 21, so older devices keep the WebView's
        // default cookie settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(m_webView,true);
            }
        }
        m_webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                m_gbl.m_windowLink.playBeepStr(m_activity, "A32WA");
                if (m_bmsWebView.getEnableLogging()) {
                    dumpWebResourceRequest("Loading", request);
                }
                // Returning false lets the WebView load the requested URL itself, whatever its
                // scheme.
                return false; // 自アプリで処理する
            }
            //API-21以前のイベント拾い
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older callback: only http and https load in the WebView; for any other scheme,
                // e.g. "mailto:a", true is returned and the WebView does not load it.
                return !(url.startsWith("http:") || url.startsWith("https:"));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (m_bmsWebView.getEnableLogging()) {
                    m_gbl.m_bmCmdMgr.sendLogText_Command(String.format("onPageStarted(%s)\r\n", url));
                }
                m_gbl.m_windowLink.playBeepStr(m_activity, "E32WA");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                m_activity.setProgressBar(false, 0);
                m_activity.onPageLoaded();
                if (m_bmsWebView.getEnableLogging()) {
                    m_gbl.m_bmCmdMgr.sendLogText_Command(String.format("onPageFinished(%s)\r\n", url));
                }
                m_gbl.m_windowLink.playBeepStr(m_activity, "+A32WA");
                m_bmsWebView.addWindow_OnClickEvent();

                // Saved so a later download can send the same cookies the page was loaded with.
                m_downloading_url_cookies =  CookieManager.getInstance().getCookie(url);
                m_bmsWebView.setCurrentUrl(url);

                if (m_bmsLink) {
                    // Waits 500 ms, then reads the current URL at that moment rather than the one
                    // passed to this callback.
                    m_bmsWebView.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // URLのフラグメント部分を取り出してページ情報を走査する
                            String href = m_bmsWebView.getCurrentUrl();
                            if (href != null) {
                                href = href.split("[?]", 2)[0];
                                String url2[] = href.split("[#]", 2);
                                href = "";
                                if (url2.length > 1)
                                    href = url2[1];
                            } else {
                                href = "";
                            }
                            m_bmsWebView.scanPageInfo(href);
                        }
                    }, 500);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (m_bmsWebView.getEnableLogging()) {
                    dumpWebResourceRequest("Error", request);
                }
                //最終ページ(MainFrame)のエラーだけを判定
                if (request.isForMainFrame()) {
                    String url = request.getUrl().toString();
                    String msgStr = String.format("%d: %s", error.getErrorCode(), error.getDescription().toString());
                    String titleStr = m_context.getText(R.string.loading_error_title).toString();
                    new BmsConfirmDlgParams(m_activity, titleStr, msgStr){
                        @Override
                        public void onResult() {
                            //do nothing
                        }
                    }.setSubInfo(-1, -1, url).show();
                }
            }
        });

        m_webView.setWebChromeClient(new WebChromeClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                // The loading title is set on every progress step and replaced by the normal title
                // once progress reaches 100.
                m_activity.setTitle(m_context.getText(R.string.webbrowser_loading).toString());
                m_activity.setProgressBar(true, newProgress);
                if (newProgress == 100) {
                    m_activity.setTitle(m_context.getText(R.string.webbrowser_title).toString());
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                String message = String.format("%s L%d: %s\n", msg.sourceId(), msg.lineNumber(), msg.message());
                if (m_bmsWebView.getEnableLogging()) {
                    m_gbl.m_bmCmdMgr.sendLogText_Command(message);
                }
                // Returning false leaves the WebView's default console handling in place after the
                // message is logged.
                return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {
                String titleStr = m_context.getText(R.string.confirm_dlg_title).toString();
                new BmsConfirmDlgParams(m_activity, titleStr, message) {
                    @Override
                    public void onResult() {
                        // Result 1 confirms and anything else cancels; the page's script waits
                        // until one of the two is called.
                        if (this.result == 1) {
                            jsResult.confirm();
                        } else {
                            jsResult.cancel();
                        }
                    }
                }.setSubInfo(-1,-1,url).show();
                // Returning true tells the WebView that the app shows the dialog and will resolve
                // jsResult itself.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                String titleStr = m_context.getText(R.string.jsalert_title).toString();
                new BmsConfirmDlgParams(m_activity, titleStr, message){
                    @Override
                    public void onResult() {
                        if (this.result == 1) {
                            jsResult.confirm();
                        } else {
                            jsResult.cancel();
                        }
                    }
                }.setSubInfo(-1,-1,url).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult jsResult) {
                String titleStr = m_context.getText(R.string.confirm_dlg_title).toString();
                new BmsConfirmDlgParams(m_activity, titleStr, message, defaultValue){
                    @Override
                    public void onResult() {
                        if (this.result  == 1) {
                            // Result 1 confirms the prompt with defaultValue; any other result
                            // cancels it, which gives the script null.
                            jsResult.confirm(defaultValue);
                        } else {
                            jsResult.cancel();
                        }
                    }
                }.setSubInfo(-1,-1,url).show();
                return true;
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (m_bmsWebView.getEnableLogging()) {
                    m_gbl.m_bmCmdMgr.sendLogText_Command(String.format("onCreateWindow(%b)\r\n", isDialog));
                }
                if (m_bmsLink) {
                    // Re-scans page info with a null fragment 1000 ms after a new-window request.
                    m_bmsWebView.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_bmsWebView.scanPageInfo(null);
                        }
                    }, 1000);
                }
                return false; // 新しいウィンドウは作らない
            }

        });

        // Page scripts reach the BmsWebView object under the global name "MyWebView".
        m_webView.addJavascriptInterface(m_bmsWebView, "MyWebView");

        m_webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            if (m_bmsWebView.getEnableLogging()) {
                m_gbl.m_bmCmdMgr.sendLogText_Command("Download:\nURL:" + url + "\nContentDisposition:" + contentDisposition + "\n");
            }
            m_gbl.m_windowLink.speakText(m_activity, m_context.getText(R.string.request_downloading).toString());
            // The download request gets the URL, headers and MIME type from the WebView, the
            // BmsWebView's requested params, and the cookies from the last finished page.
            MyAsyncDownload mdl = new MyAsyncDownload(m_context);
            mdl.onRequest(url, contentDisposition, mimetype, m_bmsWebView.getRequestedParams(), m_downloading_url_cookies);
            }
        });

        WebSettings settings = m_webView.getSettings();
        // Replaces the whole user agent string with "Chrome", not a prefix or suffix of it.
        settings.setUserAgentString("Chrome");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

    }
    protected void onResume() {
        m_webView.onResume();
    }

    protected void onPause() {
        m_webView.onPause();
    }

    public void onDestroy() {
        // After this the other methods that use m_webView would throw NullPointerException, so the
        // activity must not call them again.
        m_webView = null;
    }
    public void onSaveState(Bundle instanceState) {
        m_webView.saveState(instanceState);
    }
    public void onRestoreState(Bundle savedInstanceState){
        m_webView.restoreState(savedInstanceState);
    }
    public void onClearCacheCommand() {
        m_webView.clearCache(true);
    }
    public void onClearCookiesCommand() {
        // Below API 21 this does nothing, and removeAllCookies is given no completion callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.removeAllCookies(null);
            }
        }
    }


    // Webリソース要求とヘッダ情報をログ出力する
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void dumpWebResourceRequest(String info, WebResourceRequest request) {
        StringBuilder out = new StringBuilder();
        out.append(String.format("{ %s %s%s%s\r\n", info, request.getMethod(), request.isForMainFrame()? " Main" :"", request.isRedirect()? " Redirect" :""));
        Map<String, String> hlist = request.getRequestHeaders();
        if (hlist != null) {
            for (String str: hlist.keySet()) {
                out.append(String.format("  %s: %s\r\n", str, hlist.get(str)));
            }
        }
        out.append(String.format("} %s\r\n", request.getUrl().toString()));
        m_gbl.m_bmCmdMgr.sendLogText_Command(out.toString());
    }
}
