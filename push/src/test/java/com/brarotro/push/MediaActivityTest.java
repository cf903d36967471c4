/*
 * Tests MediaActivity: which web view load it makes from its intent extras, and how the
 * START_WITH_PROGRESS action drives the window's progress bar from the web view's WebChromeClient.
 * Each activity is built through setup. Its MediaWebView is found as the first child of the first
 * child of the content view, so a layout change there breaks every test.
 */
package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import com.brarotro.push.media.MediaActivity;
import com.brarotro.push.media.MediaWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

  private static Activity start(Intent intent) {
    // setup runs create, start and resume, so loading has already begun when it returns.
    return Robolectric.buildActivity(MediaActivity.class, intent.setClass(app(), MediaActivity.class)).setup().get();
  }

  private static MediaWebView webView(Activity activity) {
    ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (MediaWebView) layout.getChildAt(0);
  }

  private static ShadowWebView show(Intent intent) {
    return shadowOf(webView(start(intent)));
  }

  /** mediaData is shown as HTML, before a url; a url alone is loaded, with progress too. */
  @Test
  public void showsMediaDataOrUrl() {
    // With both extras, mediaData is loaded as text/html data and the url is never loaded.
    ShadowWebView data = show(new Intent().putExtra("mediaData", "<p>media</p>").putExtra("url", "https://example.com/a"));
    assertEquals("<p>media</p>", data.getLastLoadDataWithBaseURL().data);
    assertEquals("text/html", data.getLastLoadDataWithBaseURL().mimeType);
    assertNull(data.getLastLoadedUrl());

    assertEquals("https://example.com/b", show(new Intent().putExtra("url", "https://example.com/b")).getLastLoadedUrl());
    assertEquals("https://example.com/c",
        show(new Intent(MediaActivity.START_WITH_PROGRESS).putExtra("url", "https://example.com/c")).getLastLoadedUrl());
  }

  /** With progress, the window's progress bar shows while the page loads and hides once it has loaded. */
  @Test
  public void progressShowsWhileLoading() {
    Activity activity = start(new Intent(MediaActivity.START_WITH_PROGRESS).putExtra("url", "https://example.com/d"));
    MediaWebView webView = webView(activity);
    WebChromeClient client = shadowOf(webView).getWebChromeClient();
    // The window's own progress bar, found by the platform's progress_horizontal id.
    View bar = activity.getWindow().getDecorView().findViewById(
        activity.getResources().getIdentifier("progress_horizontal", "id", "android"));

    client.onProgressChanged(webView, 35);
    assertEquals(View.VISIBLE, bar.getVisibility());
    // The window progress bar's scale runs to 10,000, so page progress 35 shows as 35 × 100 =
    // 3500.
    assertEquals(3500, ((ProgressBar) bar).getProgress());
    client.onProgressChanged(webView, 100);
    assertNotEquals(View.VISIBLE, bar.getVisibility());
  }
}
