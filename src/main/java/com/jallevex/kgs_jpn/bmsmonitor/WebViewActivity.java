/*
 * Shows a web page or bundled asset in a WebView, driven by intent extras: onCreate picks the
 * layout from the Cmd extra, wires accept and deny buttons when it equals UserAgreement,
 * configures the WebView, then calls setWebView to load either the Url extra or, failing that, the
 * AssetsName file from the app's assets, setting the title from the Title extra. The lifecycle
 * overrides forward resume, pause, state saving and destruction to the single WebView in
 * m_webView, which each of them expects onCreate to have set.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

//-----------------------------------------------------------------------
// Webブラウザの画面
//-----------------------------------------------------------------------

public class WebViewActivity extends AppCompatActivity
{
    // インテントのコマンド指定キー
    static protected String ACTION_AGREEMENT = "Cmd";

    /**
     * Set in onCreate from R.id.web_view in whichever layout was chosen, and set back to null only
     * in onDestroy after destroy().
     */
    protected  WebView   m_webView;

    //=========================================================================
    // 画面生成時初期化処理
    //=========================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent      curIntent = getIntent();
        Bundle      extras = curIntent.getExtras();
        // The default layout is kept when there are no extras or the Cmd value is anything other
        // than UserAgreement.
        int         layoutId = R.layout.activity_web_view;
        if (extras != null)
        {
            String  strAction = extras.getString(ACTION_AGREEMENT);
            if (strAction != null && strAction.equals("UserAgreement"))
            {
                layoutId = R.layout.activity_agreement_webview;
            }
        }
        // 画面を設定
        setContentView(layoutId);
        // 利用規約か?
        if (extras != null)
        {
            String  strAction = extras.getString(ACTION_AGREEMENT);
            if (strAction != null && strAction.equals("UserAgreement"))
            {
                // 利用規約の時は、同意、否定ボタンの表示と処理設定
                Button button;
                // The agreement group is shown only here; if the layout lacks the group or a
                // button, that part is skipped without error.
                ViewGroup lowerGroup = findViewById(R.id.user_agreement_group);
                if (lowerGroup != null)
                {
                    lowerGroup.setVisibility(View.VISIBLE);

                    button = findViewById(R.id.button_accept);
                    if (button != null)
                    {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Accepting reports RESULT_OK to the caller before closing.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

                    }
                    button = findViewById(R.id.button_diny);
                    if (button != null)
                    {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Denying closes without calling setResult, so the caller receives
                                // the activity's default result, RESULT_CANCELED.
                                finish();
                            }
                        });
                    }
                }
            }
        }
        // WebViewを取得
        m_webView = (WebView)findViewById(R.id.web_view);
        // WebViewClientを設定
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Returning false makes the WebView load each link the user follows itself instead
                // of handing it to another app.
                return false;
            }
        });
        // WebViewSettings を設定
        WebSettings settings = m_webView.getSettings();
        // JavaScript runs, but pages cannot open windows on their own and multiple windows are
        // off; built-in zoom controls and zooming are enabled.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        // インテントに格納されたURLをWebViewに設定
        setWebView();
    }
    protected  void setWebView()
    {
        try
        {
            // Everything comes from the launching intent's extras; with no extras nothing is
            // loaded and the title is left as it is.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                String title = extras.getString("Title");
                if (title != null)
                    setTitle(title);

                String strUrl = extras.getString("Url");
                if (strUrl != null)
                {
                    // The Url extra takes priority; AssetsName is looked at only when Url is
                    // absent, and with neither the WebView stays blank.
                    m_webView.loadUrl(strUrl);
                }
                else
                {
                    // アセットファイルをWebViewに設定する
                    String strAssets = extras.getString("AssetsName");
                    if (strAssets != null)
                    {
                        m_webView.loadUrl("file:///android_asset/" + strAssets);
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    //----------------------------------------------------------
    // 再開始時処理
    //----------------------------------------------------------
    @Override
    public  void  onResume()
    {
            super.onResume();
            // The WebView is resumed after the activity here and paused after it in onPause,
            // keeping the page's activity in step with the screen.
            m_webView.onResume();
    }

    //=========================================================================
    // 停止時処理
    //=========================================================================
    @Override
    protected void onPause()
    {
        super.onPause();
        m_webView.onPause();
    }

    //-----------------------------------------------------------
    //  状態保存用処理処理
    //-----------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView's history and current page go into the same bundle, and
        // onRestoreInstanceState reads them back with restoreState.
        m_webView.saveState(outState);
    }

    //-----------------------------------------------------------
    //  状態復旧用処理処理
    //-----------------------------------------------------------
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        m_webView.restoreState(savedInstanceState);
    }

    //=========================================================================
    // 画面終了時処理
    //=========================================================================
    @Override
    public void onDestroy()
    {
        // WebViewインスタンスを開放
        if (m_webView != null)
        {
            // The WebView is destroyed before super.onDestroy and the field nulled, so the null
            // check stops a second destroy.
            m_webView.destroy();
            m_webView = null;
        }
        super.onDestroy();
    }
}
