/*
 * Sends a string as a gzip-compressed UTF-8 POST body off the main thread and reports the
 * decompressed response text or an error to a callback. doInBackground runs executeRequest, which
 * turns every caught exception into a failed Result. onPostExecute, on the main thread per
 * AsyncTask, then calls onSuccess or onFailure, never both. buildErrorResult sorts exceptions into
 * network errors or an internal error.
 */
package com.ralrero.consent.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralrero.consent.exception.ConsentManagerException;
import com.ralrero.consent.exception.ConsentManagerNetworkException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Post data to URL task class
 */
public final class PostDataTask extends AsyncTask<Void, Void, PostDataTask.Result> {

    @NonNull
    private final String url;
    @NonNull
    private final String data;
    @NonNull
    private final Callback<String> callback;

    public PostDataTask(@NonNull String url,
                        @NonNull String data,
                        @NonNull Callback<String> callback) {
        this.url = url;
        this.data = data;
        this.callback = callback;
    }

    private PostDataTask.Result executeRequest() {
        HttpURLConnection urlConnection = null;
        try {
            // A URL whose connection is not an HttpURLConnection makes this cast throw, which the
            // outer catch reports as an Internal Error.
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            // Both the connect and read waits are capped at 5000 ms, and exceeding either throws a
            // timeout that buildErrorResult reports as a timeout error.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            urlConnection.setDoOutput(true);

            DataOutputStream outputStream = null;
            try {
                // Closing in finally finishes the gzip stream and its trailer, so the server has a
                // complete body before the response code is read below.
                outputStream = new DataOutputStream(new GZIPOutputStream(urlConnection.getOutputStream()));
                outputStream.write(data.getBytes("UTF-8"));
            } finally {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            }

            InputStream inputStream = null;
            try {
                int responseCode = urlConnection.getResponseCode();
                // Any status but 200 fails, including other 2xx codes, and the error body is never
                // read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d("Consent Manager [IO]", "Network Error (" + responseCode + ")");
                    return new PostDataTask.Result(new ConsentManagerNetworkException("Response Error " + responseCode));
                } else {
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream responseBuilder = new ByteArrayOutputStream();
                    // The response is always decoded as gzip, whatever headers the server sends. A
                    // body that is not gzip makes the read throw into the inner catch.
                    inputStream = new GZIPInputStream(urlConnection.getInputStream());
                    int byteCount;
                    while ((byteCount = inputStream.read(buffer)) != -1) {
                        responseBuilder.write(buffer, 0, byteCount);
                    }
                    // Decoded once the whole body is in, so no UTF-8 character is split between reads.
                    String responseData = responseBuilder.toString("UTF-8");
                    // A body that decompresses to nothing is reported as a network failure rather
                    // than success.
                    if (TextUtils.isEmpty(responseData)) {
                        return new PostDataTask.Result(new ConsentManagerNetworkException("Response is empty"));
                    } else {
                        return new PostDataTask.Result(responseData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Covers failures while reading the response. If the close in the finally below
                // throws, the outer catch replaces whatever result was being returned.
                return buildErrorResult(urlConnection, e);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures before the response, such as a bad URL, a failed connect or a failed
            // body write.
            return buildErrorResult(urlConnection, e);
        } finally {
            if (urlConnection != null) {
                // Runs on every path out of the method, so the connection is released after
                // success or failure alike.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * For example, an UnknownHostException becomes a network "Request Error". A
     * SocketTimeoutException from the 5000 ms limits becomes "Request Timeout Error". A
     * ClassCastException or a ZipException becomes a plain "Internal Error". A null error also
     * lands in the last branch.
     */
    private static PostDataTask.Result buildErrorResult(URLConnection urlConnection, @Nullable Exception error) {
        Log.d("Consent Manager [IO]", "Network Error: " + error + "(" + urlConnection + ")");
        if (error instanceof UnknownHostException) {
            return new PostDataTask.Result(new ConsentManagerNetworkException("Request Error", error));
        } else if ((error instanceof SocketTimeoutException) ||
                (error instanceof ConnectTimeoutException)) {
            return new PostDataTask.Result(new ConsentManagerNetworkException("Request Timeout Error", error));
        } else {
            return new PostDataTask.Result(new ConsentManagerException("Internal Error", error));
        }
    }

    @Override
    protected void onPostExecute(PostDataTask.Result result) {
        // Exactly one callback method is called per task, chosen by the success flag set in
        // Result's constructors.
        if (result.success) {
            callback.onSuccess(result.responseData);
        } else {
            callback.onFailure(result.error);
        }
    }

    @Override
    protected PostDataTask.Result doInBackground(Void... params) {
        // Runs on a worker thread, so the blocking network calls in executeRequest stay off the
        // main thread.
        return executeRequest();
    }

    /**
     * Holds one outcome: a success carries responseData with a null error, and a failure carries
     * an error with null responseData.
     */
    static final class Result {
        final String responseData;
        final boolean success;
        final ConsentManagerException error;

        Result(ConsentManagerException error) {
            this.responseData = null;
            this.success = false;
            this.error = error;
        }

        Result(String responseData) {
            this.responseData = responseData;
            this.success = true;
            this.error = null;
        }
    }

}
