/*
 * Runs as the worker owned by a Downloader, taking queued requests one at a time until the owner
 * hands back none. For each request whose protocol is "http" it POSTs the request body as JSON
 * over HTTP or HTTPS with session and device headers, saves the session id the server returns,
 * buffers the whole response and hands it to the request listener's handleStream. Each outcome is
 * reported through a listener callback that first releases streams and socket via networkCleanUp.
 * Other threads stop work by calling cancel or pause, which set the cancelled flag;
 * sendHttpRequest checks that flag between its steps, so a stop takes effect at the next check
 * rather than at once.
 */
package com.jaltato.thinkwarecloud.network.downloader;

import android.text.TextUtils;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class DownloadThread extends Thread {
    private static final String TAG = "DownloadThread";
    /**
     * The read timeout is 30 s and the connect timeout 10 s; both are applied to each connection
     * in sendHttpRequest.
     */
    private static final int READ_TIMEOUT = 30 * 1000;
    private static int connectTimeout = 10 * 1000;
    /**
     * Accepts a host only when it is one of the two names listed and the platform's default
     * verifier also accepts the session.
     */
    static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String urlHostName, SSLSession session) {
            return (urlHostName.equalsIgnoreCase("www.company.example") || urlHostName.equalsIgnoreCase("download.company.example"))
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
        }
    };
    private final String temporaryRedirectCode = "307";
    private DownloadRequest currentRequest;
    private HttpURLConnection connection = null;
    private Downloader owner;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Written by cancel and pause on caller threads and read by the worker; run resets it before
     * taking each request.
     */
    private boolean cancelled = false;
    private BufferedOutputStream bufferedOutput = null;
    private BufferedInputStream bufferedInput = null;
    private Socket socket = null;

    DownloadThread(Downloader owner) {
        this.owner = owner;
    }

    private ByteArrayInputStream toByteArrayStream(final InputStream stream) {
        // Reads the whole response into memory; a null result from the conversion is passed on to
        // handleStream as null.
        final byte[] data = Util.convertInputStreamToByteArray(stream);
        if (data == null) return null;
        return new ByteArrayInputStream(data);
    }

    /**
     * Called from pause on another thread as well as from the worker, so the stream close is done
     * under this thread's lock; inputStream is left set and is closed again by networkCleanUp.
     */
    private void abortConnection() {
        if (connection != null) {
            connection.setConnectTimeout(1);
        }

        if (inputStream != null) {
            try {
                synchronized (this) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyNetworkBlocked(final DownloadRequest request) {
        networkCleanUp();
        request.listener.requestNetworkBlock(request);
    }

    private void failRequest(final DownloadRequest request) {
        networkCleanUp();
        request.listener.requestFailed(request);
    }

    /**
     * Sets STATE_CANCELED even when pause had set STATE_PAUSED, so a paused request is reported
     * through requestFailed as canceled.
     */
    private boolean failIfCancelled() {
        if (cancelled) {
            currentRequest.state = DownloadRequest.STATE_CANCELED;
            failRequest(currentRequest);
            return true;
        }
        return false;
    }

    private void networkFailRequest(final DownloadRequest request) {
        networkCleanUp();
        request.listener.requestNetworkFailed(request);
    }

    /**
     * Returns true only on the success path; every false return has already reported the outcome
     * to the listener.
     */
    private boolean sendHttpRequest() {
        try {
            if (failIfCancelled()) return false;

            URL requestUrl = currentRequest.url;
            // The URL's scheme chooses HTTPS or plain HTTP; the request's protocol field only
            // decides whether this method runs at all.
            if (requestUrl.getProtocol().toLowerCase().equals("https")) {
                initSslContext();

                HttpsURLConnection httpsCon = (HttpsURLConnection) requestUrl.openConnection();
                httpsCon.setHostnameVerifier(hostnameVerifier);

                connection = httpsCon;

            } else {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }

            if (connection == null) {
                Logger.d("CHECKS", "[CHECKS] httpCon null");
                networkFailRequest(currentRequest);
                return false;
            }

            if (failIfCancelled()) return false;

            HttpURLConnection httpCon = connection;

            httpCon.setConnectTimeout(connectTimeout);

            // Send POST header
            httpCon.setRequestMethod("POST");
            // Sends the session id held in RuntimeEnv; the id in a 200 response replaces it
            // further down.
            httpCon.setRequestProperty(DashcamApplication.getContext().getString(R.string.http_header_session_id), RuntimeEnv.getInstance(DashcamApplication.getContext()).getSessionId());
            httpCon.setRequestProperty(DashcamApplication.getContext().getString(R.string.http_header_device_id), RuntimeEnv.getInstance(DashcamApplication.getContext()).getDeviceUUID());

            httpCon.setRequestProperty("os", "A");
            httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            httpCon.setReadTimeout(READ_TIMEOUT);
            httpCon.setDoOutput(true);

            // Send Request Body Json
            String requestBody = currentRequest.getBody();
            // With a null or empty body nothing is written, but the request still goes out as a
            // POST with output enabled.
            if (!TextUtils.isEmpty(requestBody)) {
                OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(out);
                writer.write(requestBody);
                writer.flush();
            }

            // Check the response code
            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.d("CHECKS", "httpCon.getResponseCode()  : " + httpCon.getResponseCode());
                networkFailRequest(currentRequest);
                return false;
            }

            String sessionId = httpCon.getHeaderField(DashcamApplication.getContext().getString(R.string.http_header_session_id));
            // A 200 response without the header stores an empty session id in place of the
            // previous one.
            sessionId = (sessionId == null) ? "" : sessionId;
            RuntimeEnv.getInstance(DashcamApplication.getContext()).setSessionId(sessionId);

            if (failIfCancelled()) return false;

            inputStream = httpCon.getInputStream();
            ByteArrayInputStream byteInputStream = toByteArrayStream(inputStream);
            try {
                // The stream is closed right after buffering, so the connection is released before
                // the listener parses the data.
                inputStream.close();
            } catch (IOException e) {
                Logger.e(TAG, "IOException:" + e.getLocalizedMessage());
            }

            if (failIfCancelled()) return false;

            // The listener's return value decides between success and STATE_NETWORK_ERROR; the 0
            // is passed through unchanged.
            boolean status = currentRequest.listener.handleStream(0, byteInputStream, currentRequest);

            if (failIfCancelled()) return false;

            abortConnection();

            if (status && !cancelled) {
                currentRequest.state = DownloadRequest.STATE_SUCCESS;
                processRequest(currentRequest);
                return true;
            } else if (cancelled) {
                currentRequest.state = DownloadRequest.STATE_FAILURE;
                failRequest(currentRequest);

                return false;
            } else {

                currentRequest.state = DownloadRequest.STATE_NETWORK_ERROR;

                exceptionRequest(currentRequest);

                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            networkFailRequest(currentRequest);
            abortConnection();

            return false;
        }
    }

    private void initSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            // Replaces the process-wide default factory, so it affects every HttpsURLConnection
            // created afterward, not only this thread's; it runs again for each HTTPS request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exceptionRequest(final DownloadRequest request) {
        networkCleanUp();
        request.listener.requestException(request);
    }

    private void processRequest(final DownloadRequest request) {
        networkCleanUp();
        request.listener.requestProcessed(request);
    }

    private void sessionExpiredRequest(final DownloadRequest request) {
        networkCleanUp();
        request.listener.requestSessionExpired(request);
    }

    private void startRequest(final DownloadRequest request) {
        request.listener.requestStarted(request);
    }

    /**
     * The flag is set under the thread's lock. The running request fails at its next cancellation
     * check; the flag is cleared before the next request is taken.
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }

        // currentRequest is read without the lock and is null between requests, in which case only
        // the flag is set.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }

    public URL getRequestUrl() {
        return (currentRequest == null) ? null : currentRequest.url;
    }

    /**
     * Each stream is nulled after closing, so repeated calls do nothing; the HttpURLConnection
     * itself is not disconnected here.
     */
    public void networkCleanUp() {
        try {
            if (bufferedOutput != null) {
                bufferedOutput.close();
                bufferedOutput = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bufferedInput != null) {
            try {
                bufferedInput.close();
                bufferedInput = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (socket != null) {
            Logger.d("CHECKS", "[CHECKS] Socket Close");
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the thread's lock while closing the stream and setting the flag; the worker then fails
     * at its next cancellation check.
     */
    public synchronized void pause() {
        abortConnection();

        cancelled = true;
        currentRequest.pause();
    }

    @Override
    public void run() {
        // Sets both the Linux scheduling priority and the Java thread priority to their lowest
        // values.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        setPriority(Thread.MIN_PRIORITY);
        do {
            // Resetting the flag here keeps a cancel aimed at the previous request from failing
            // the next one.
            currentRequest = null;
            cancelled = false;
            currentRequest = owner.dequeueRequest(this);
            // A null request means the queue is empty or this worker was dropped, so the loop ends
            // and the thread exits.
            if (currentRequest == null) {
                owner.clearThread(this);
                return;
            }
            startRequest(currentRequest);

            String protocol = currentRequest.getProtocol();
            if (protocol.equals("http")) {
                sendHttpRequest();
            }
        } while (true);
    }
}
