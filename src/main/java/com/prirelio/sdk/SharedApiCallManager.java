package com.prirelio.sdk;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Sends the SDK's web service calls.
 */
public class SharedApiCallManager
{
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s for each read. callApi waits
     * with no limit of its own, so only these bound how long it blocks.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /* Sends the params form-encoded with the given method to the url and returns the answer's
       body, or "" when the call fails. Callers call it on the main thread too, where Android
       refuses network I/O, so the request runs on its own thread and this call waits for it. */
    protected static String callApi(Context context, final String url, final String method, ArrayList<NameValuePair> params)
    {
        String response = "";

        try
        {
            // The params are encoded before the request thread starts, since the caller reuses
            // its list for the next call.
            final String body = encodeParams(params);

            FutureTask<String> request = new FutureTask<String>(new Callable<String>()
            {
                @Override
                public String call() throws Exception
                {
                    return sendRequest(url, method, body);
                }
            });
            // Each call starts a new thread.
            new Thread(request).start();
            // Blocks until the request ends. A failure inside it arrives as an ExecutionException,
            // is caught below, and leaves "".
            response = request.get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return response;
    }

    private static String encodeParams(ArrayList<NameValuePair> params) throws Exception
    {
        StringBuilder body = new StringBuilder();

        for (NameValuePair param : params)
        {
            // The '&' goes only between pairs, as in "a=1&b=2". An empty list gives an empty body.
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getName(), "UTF-8"));
            body.append('=');
            // A null value is sent empty: a null token goes out as "token=".
            body.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }

        return body.toString();
    }

    private static String sendRequest(String url, String method, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try
        {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            // The body is written even when it is empty.
            out.write(body.getBytes("UTF-8"));
            out.close();

            // An error status throws here, and the caller then answers "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                answer.write(buffer, 0, read);
            in.close();

            return answer.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }
}
