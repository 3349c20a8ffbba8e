package com.jallevex.kgs_jpn.bmsmonitor.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the page loading of Android's WebView (test class path only). Robolectric's WebView
 * loads nothing and takes a "javascript:" URL for the page's address and title. With this shadow
 * (test classes declare {@code @Config(shadows = WebPageStub.class)}) an http(s) URL is fetched,
 * the page's <title> becomes its title, and the WebViewClient and WebChromeClient hear of the load
 * as from a browser (page started, progress 100, page finished). A "javascript:" URL runs no
 * JavaScript: it is only kept in {@link #scripts()}, and the page keeps its address and title.
 */
@Implements(WebView.class)
public class WebPageStub extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @RealObject
    private WebView m_view;
    private String m_url;
    private String m_title;
    private final List<String> m_scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(final String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            m_scripts.add(url);
            return;
        }
        super.loadUrl(url, headers);
        m_url = url;
        m_title = url;
        // Reads the page on the calling thread; Android's WebView loads in the background.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
                page.write(buf, 0, len);
            Matcher m = TITLE.matcher(page.toString("UTF-8"));
            if (m.find())
                m_title = m.group(1).trim();
        }
        catch (IOException e) {
        }
        // A failed fetch still reports a loaded page titled by its URL; Android's WebView calls
        // onReceivedError.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                WebChromeClient chrome = getWebChromeClient();
                if (client != null)
                    client.onPageStarted(m_view, url, null);
                if (chrome != null)
                    chrome.onProgressChanged(m_view, 100);
                if (client != null)
                    client.onPageFinished(m_view, url);
            }
        });
    }

    @Implementation
    @Override
    protected String getUrl() {
        return m_url;
    }

    @Implementation
    @Override
    protected String getTitle() {
        return m_title;
    }

    /** The "javascript:" URLs loaded so far, oldest first. */
    public List<String> scripts() {
        return m_scripts;
    }
}
