package ch.vnv.xamax.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of activity_main. Its fullscreen video is shown by VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    //================================================================================
    // Constructors
    //================================================================================

    /**
     * Used by the layout inflater.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
