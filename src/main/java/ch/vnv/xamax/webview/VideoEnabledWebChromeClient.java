package ch.vnv.xamax.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's fullscreen view (a video) in the video layout in place of the rest of the screen,
 * and tells the activity when fullscreen starts and ends.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told true when a video goes fullscreen and false when it leaves fullscreen.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    //================================================================================
    // Instance Properties
    //================================================================================

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    //================================================================================
    // Inherited Methods
    //================================================================================

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;

        nonVideoLayout.setVisibility(View.GONE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // The WebView may call this when no view is shown.
        if (videoView == null)
            return;

        videoLayout.setVisibility(View.GONE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);

        videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;

        if (toggledFullscreenCallback != null)
            toggledFullscreenCallback.toggledFullscreen(false);
    }
}
