package com.prirelio.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture of a notification: run as execute(url).get(), it gives the Bitmap decoded
 * from the url, or null when there is none.
 */
public class LoadImageBitmapFromUrl extends AsyncTask<String, Void, Bitmap>
{
    public LoadImageBitmapFromUrl(Context context)
    {
    }

    @Override
    protected Bitmap doInBackground(String... urls)
    {
        // This stays null when the url can't be opened or read, since every exception is only
        // printed.
        Bitmap bitmap = null;

        try
        {
            // Only the first url is loaded.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try
            {
                InputStream in = connection.getInputStream();
                // null when the answer is not an image.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            finally
            {
                // Runs even when reading fails, so the connection is always released.
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }
}
