/*
 * Shows a fixed web page in a WebView with a progress bar. onCreate calls loadWeb once, which
 * configures the settings, attaches the two client classes and loads url. MyWebviewClient keeps
 * link navigation inside the view and shows or hides the bar around each page load.
 * MyWebChromeClient feeds load progress into the bar. The back key steps through the WebView
 * history before it closes the activity.
 */
package com.garvira.secid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pribevel.common.base.log;
import com.garvira.secid.R;

public class WebviewActivity extends Activity {
    private String url = "https://www.baidu.com";
    private WebView wvBrowser;
    private ProgressBar pbProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        wvBrowser = (WebView) findViewById(R.id.wv_browser);
        pbProgress = (ProgressBar) findViewById(R.id.pb_progress);

        loadWeb();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWeb() {
        WebSettings settings = wvBrowser.getSettings();
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);//设置支持JavaScript脚本使用
        settings.setUseWideViewPort(true);//将图片调整到适合当前webview的大小
        settings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        settings.setSupportZoom(true);//设置支持缩放功能
        settings.setBuiltInZoomControls(true);//启用内置缩放
        settings.setDisplayZoomControls(false);//隐藏webview缩放按钮
        // The cache is both disabled here and cleared below, so each load goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        settings.setAllowFileAccess(true);  //设置可以访问文件
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        settings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        settings.setDefaultTextEncodingName("utf-8");//设置编码格式
        wvBrowser.setWebViewClient(new MyWebviewClient());
        wvBrowser.setWebChromeClient(new MyWebChromeClient());
        // Clearing with true also removes cached files on disk, not only those in memory.
        wvBrowser.clearCache(true);
        //加载网址
        wvBrowser.loadUrl(url);
    }


    class MyWebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.i("load url " + url);
            view.getSettings().setSavePassword(false);//禁用记住密码
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            log.d("onPageStarted... " + url);
            // The bar is shown at the start of every load, including each link followed through
            // shouldOverrideUrlLoading.
            pbProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log.d("onPageFinished");
            // Hidden and reset to 0 so that the next page's progress starts from an empty bar.
            pbProgress.setVisibility(View.GONE);
            pbProgress.setProgress(0);

            view.getSettings().setSavePassword(false);//禁用记住密码
            view.loadUrl("javascript:window.java_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);");
            view.loadUrl("javascript:window.java_obj.showDescription(document.querySelector('meta[name=\"share-description\"]').getAttribute('content'));");
            super.onPageFinished(view, url);
        }
    }

    class InJavaScriptLocalObj{
        @JavascriptInterface
        public void showSource(String html){

        }

        @JavascriptInterface
        public void showDescription(String str){
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            log.d("url title " + title);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebChromeClient reports progress from 0 to 100, and it is passed straight to the
            // bar. MyWebviewClient controls whether the bar is visible.
            pbProgress.setProgress(newProgress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the activity only when the WebView has no history left. Otherwise it goes
        // back one page and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && wvBrowser.canGoBack()) {
            wvBrowser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
