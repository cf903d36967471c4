/*
 * Activity that shows HTML content or a page from its launching intent in a MediaWebView filling
 * the screen. onCreate reads the intent action to pick the window feature, builds the layout, then
 * loads EXTRA_DATA if non-empty, else EXTRA_URL, else only logs a warning. Back presses walk the
 * web view's history before leaving, and onDestroy detaches and destroys the view.
 */
package com.brarotro.push.media;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brarotro.push.lib.util.Util;

/**
 * Default activity which will render media content provided by Intent's mediaData extra or url.
 * It will try to open url if there is no mediaData provided. It is possible to load media content
 * with or without loading progress. Just add Intent's action START_WITH_PROGRESS to show progress.
 * MediaActivity has build in WebView with back button.
 */
public class MediaActivity extends Activity {
    /**
     * Intent action that turns on the window progress bar; any other action, or none, gives a
     * window without a title.
     */
    public static final String START_WITH_PROGRESS = "progress";
    public static final String EXTRA_DATA = "mediaData";
    public static final String EXTRA_URL = "url";

    RelativeLayout relativeLayout;
    MediaWebView webView;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView below, otherwise Android throws.
        if (isWithProgress(getIntent().getAction())) {
            requestWindowFeature(Window.FEATURE_PROGRESS);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView = new MediaWebView(this);
        // Replaces the plain chrome client set in MediaWebView's setup so page progress reaches
        // the window progress bar.
        if (isWithProgress(getIntent().getAction())) {
            webView.setWebChromeClient(new MediaWebChromeClient());
        }

        webView.setLayoutParams(rlp);
        relativeLayout.addView(webView);
        this.setContentView(relativeLayout, rlp);

        // Inline data wins over the url when both are present.
        String mediaData = getIntent().getStringExtra(EXTRA_DATA);
        String url = getIntent().getStringExtra(EXTRA_URL);

        if(!TextUtils.isEmpty(mediaData)) {
            webView.loadMediaData(mediaData);
        }else if(!TextUtils.isEmpty(url)) {
            webView.loadMediaUrl(url);
        }else{
            Util.LogWarn("Media content is not provided. Make sure that you've put in Intent's extras " + EXTRA_DATA + " or " + EXTRA_URL + ".");
        }

    }

    @Override
    public void onBackPressed(){
        // Goes back within the page history first; only with no history left does the activity
        // finish normally.
        if(webView.canGoBack()) {
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The web view is removed from the layout before it is destroyed, so it is not destroyed
        // while still attached.
        relativeLayout.removeView(webView);
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
    }

    private class MediaWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress){
            super.onProgressChanged(view, progress);
            // WebView reports progress from 0 to 100 while the window progress bar takes 0 to
            // 10000, so 50 percent becomes 5000.
            MediaActivity.this.setProgress(progress * 100);
        }
    }

    private boolean isWithProgress(String action){
        return START_WITH_PROGRESS.equals(action);
    }
}
