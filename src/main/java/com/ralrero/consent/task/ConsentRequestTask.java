/*
 * POSTs a text body to a URL off the main thread and reports the response text or an error to a
 * callback on the main thread. sendRequest gzips the UTF-8 body, expects a gzipped 200 response,
 * and folds every outcome into a RequestResult, which onPostExecute routes to onSuccess or
 * onFailure. Non-200 statuses, empty bodies, unknown hosts and timeouts become network errors; any
 * other exception becomes an internal error.
 */
package com.ralrero.consent.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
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
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.conn.ConnectTimeoutException;

public final class ConsentRequestTask
        extends AsyncTask<Void, Void, ConsentRequestTask.RequestResult> {
    @NonNull
    private final String url;
    @NonNull
    private final String body;
    @NonNull
    private final Callback<String> callback;

    public ConsentRequestTask(@NonNull String url,
                              @NonNull String body,
                              @NonNull Callback<String> callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    private RequestResult sendRequest() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod("POST");
            // Both timeouts are 5 seconds. An expiry surfaces as SocketTimeoutException and maps
            // to the timeout error below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // The body is always gzip-compressed, so this header must stay in step with the
            // GZIPOutputStream below.
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            // Must be set before getOutputStream, or the connection will not open a request body.
            connection.setDoOutput(true);
            DataOutputStream outputStream = null;

            try {
                outputStream = new DataOutputStream(
                        new GZIPOutputStream(connection.getOutputStream()));
                outputStream.write(this.body.getBytes("UTF-8"));
            } finally {
                // Closing finishes the gzip stream and writes its trailer; without it the server
                // receives a truncated body.
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

            }

            InputStream inputStream = null;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream builder = null;
            try {
                // Sends the request if it is not already sent, then blocks until the status line
                // arrives or the read timeout expires.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    builder = new ByteArrayOutputStream();
                    // The response is always read as gzip. An uncompressed 200 body fails the gzip
                    // header check, and that exception ends up as an internal error.
                    inputStream = new GZIPInputStream(connection.getInputStream());

                    int bytes;
                    while ((bytes = inputStream.read(buffer)) != -1) {
                        builder.write(buffer, 0, bytes);
                    }
                } else {
                    Log.d("Consent Manager [IO]", "Network Error (" + responseCode + ")");
                    // For example, a 500 status gives getReason "Consent Manager [Network]:
                    // Response Error 500". The outer finally still disconnects.
                    return new RequestResult(new ConsentManagerNetworkException("Response Error " + responseCode));
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            // Decoded once the whole body is in, so no UTF-8 character is split between reads.
            String responseBody = builder.toString("UTF-8");

            // An empty 200 body is reported as a network error rather than handed on as empty
            // text.
            if (TextUtils.isEmpty(responseBody)) {
                return new RequestResult(new ConsentManagerNetworkException("Response is empty"));
            }

            return new RequestResult(responseBody);
        } catch (Exception error) {
            error.printStackTrace();
            Log.d("Consent Manager [IO]", "Network Error: " + error + "(" + connection + ")");
            if (error instanceof UnknownHostException) {
                return new RequestResult(new ConsentManagerNetworkException("Request Error", error));
            }
            // ConnectTimeoutException comes from the Apache HTTP library; HttpURLConnection itself
            // reports connect and read timeouts as SocketTimeoutException.
            if (error instanceof SocketTimeoutException
                    || error instanceof ConnectTimeoutException) {
                return new RequestResult(new ConsentManagerNetworkException("Request Timeout Error", error));
            }
            return new RequestResult(new ConsentManagerException("Internal Error", error));
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(RequestResult requestResult) {
        // Called on the main thread with the result from doInBackground; exactly one callback
        // method fires per task.
        if (requestResult.success) {
            callback.onSuccess(requestResult.responseBody);
        } else {
            callback.onFailure(requestResult.error);
        }
    }

    @Override
    public final RequestResult doInBackground(Void[] params) {
        return sendRequest();
    }

    /**
     * Each constructor sets exactly one of responseBody and error, and success records which one.
     */
    static final class RequestResult {
        final boolean success;
        final String responseBody;
        final ConsentManagerException error;

        RequestResult(String responseBody) {
            this.responseBody = responseBody;
            this.success = true;
            this.error = null;
        }

        RequestResult(ConsentManagerException error) {
            this.responseBody = null;
            this.success = false;
            this.error = error;
        }
    }
}
