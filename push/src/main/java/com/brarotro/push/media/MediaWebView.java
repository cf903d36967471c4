/*
 * WebView subclass whose three constructors all apply the same media settings; MediaActivity uses
 * it for display. It enables JavaScript, plugins, file and content access, wide viewport and zoom,
 * and installs default chrome and view clients. loadMediaData and loadMediaUrl ignore null or
 * empty input with a warning instead of loading.
 */
package com.brarotro.push.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarotro.push.lib.util.Util;

/**
 * MediaWebView is based on Android's WebView and enables the settings needed to render media content.
 * Also MediaWebView is used in MediaActivity to render media content which is added as
 * Intent extras to it.
 */
public class MediaWebView extends WebView {

    public MediaWebView(Context context) {
        super(context);
        setupMediaWebView();
    }

    public MediaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMediaWebView();
    }

    public MediaWebView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        setupMediaWebView();
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    protected void setupMediaWebView() {
        WebSettings webSettings = getSettings();
        // setAllowContentAccess and setDisplayZoomControls need API level 11 or newer, so they are
        // only applied there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setAllowContentAccess(true);
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Wide viewport with overview mode starts pages zoomed out to fit the screen width;
        // built-in zoom allows pinching, while on API 11+ the on-screen zoom buttons stay hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient makes link navigation load inside this view rather than handing
        // the URL to another app.
        setWebViewClient(new WebViewClient());
    }

    public void loadMediaData(String mediaData){
        if(TextUtils.isEmpty(mediaData)){
            Util.LogWarn("Provided media content is null or empty. Unable to load it into the " + MediaWebView.class.getSimpleName() + ".");
            return;
        }
        // Loads the string as UTF-8 HTML with a null base URL, which the WebView treats as
        // about:blank.
        loadDataWithBaseURL(null, mediaData, "text/html", "UTF-8", null);
    }

    public void loadMediaUrl(String mediaUrl){
        if(TextUtils.isEmpty(mediaUrl)){
            Util.LogWarn("Provided media url is null or empty. Unable to load it into the " + MediaWebView.class.getSimpleName() + ".");
            return;
        }
        loadUrl(mediaUrl);
    }
}
