/*
 * Downloads one image on an AsyncTask background thread and decodes it into a Bitmap. It calls a
 * DownloadDelegate before the fetch and again after it, passing the bitmap and a file name cut
 * from the URL string given to the constructor. The URL actually fetched is the first argument
 * passed to execute, separate from that string, so the caller must keep the two consistent. After
 * an IOException the delegate is still called, with a null bitmap.
 */
package ch.vnv.xamax.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<URL, Void, Bitmap> {

    //================================================================================
    // Instance Properties
    //================================================================================

    private DownloadDelegate delegate;
    private String imageFileName;

    public DownloadTask(String imageFileURL, DownloadDelegate delegate) {
        // Keep only the file name, i.e. the part after the last '/'
        imageFileName = imageFileURL.substring(imageFileURL.lastIndexOf('/') + 1, imageFileURL.length());
        this.delegate= delegate;
    }

    //================================================================================
    // Inherited Methods
    //================================================================================

    @Override
    protected void onPreExecute() {
        delegate.onDownloadStarted();
    }

    @Override
    protected Bitmap doInBackground(URL... params) {
        HttpURLConnection connection = null;
        try {
            // Instantiate connection
            URL url= params[0];
            // Only params[0] is used; any further URLs are ignored.
            connection= (HttpURLConnection) url.openConnection();
            // Open connection.
            connection.connect();
            InputStream input = connection.getInputStream();
            // Decode original input.
            BufferedInputStream bufferedInput= new BufferedInputStream(input);
            // decodeStream yields null when the bytes aren't a decodable image, so the result can
            // be null without an exception.
            return BitmapFactory.decodeStream(bufferedInput);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Dispose connection
            if (connection != null) {
                // The stream is fully read by decodeStream before this runs, so disconnecting in
                // finally is safe even on the return path.
                connection.disconnect();
            }
        }
        // Reached only after an IOException.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // result is null when the download or decoding failed.
        delegate.onDownloadFinished(result, imageFileName);
    }
}
