/*
 * Callbacks that DownloadTask calls on the UI thread before and after a download.
 */
package ch.vnv.xamax.helpers;

import android.graphics.Bitmap;

public interface DownloadDelegate {

    void onDownloadStarted();
    void onDownloadFinished(Bitmap picture, String imageFileName);

}
