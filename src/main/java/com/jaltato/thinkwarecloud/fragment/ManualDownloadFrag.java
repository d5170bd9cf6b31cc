/*
 * Downloads the manual for the last connected dashcam model. onCreateView reads the saved model
 * info and disables the button when there is none. A click runs download on a new thread, which
 * looks up the file's address, fetches the file and writes it to the manual folder. It returns a
 * string resource that the handler then shows as a toast on the creating thread. fetch is the only
 * network step and is used twice: once for the JSON reply and once for the file.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.firmware.MConnectedModelInfo;
import com.jaltato.thinkwarecloud.fragment.tiger.TigerConfigSubFragment;
import com.jaltato.thinkwarecloud.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the user manual of the last connected dashcam into the app's manual folder. The
 * firmware server's version look-up is asked for the model's file of type "pdf"; its reply
 * (RCode 1 with FirmUrl) names the file, which is then fetched. The look-up address is the system
 * property "firmware.version.url", or the firmware server's own address.
 */
public class ManualDownloadFrag extends TigerConfigSubFragment {
    private static final String TAG = "ManualDownloadFrag";
    /**
     * Used only when the system property firmware.version.url is not set.
     */
    private static final String VERSION_URL = "https://www.vendor.example/link/DashCam/GetFirmVer.asp";

    /**
     * Bound to the thread that creates the fragment; the worker thread posts its result here to
     * hide the progress and show the toast.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreateView. startDownload needs it non-null, and the button is disabled when it is
     * null.
     */
    private MConnectedModelInfo modelInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar may not be attached yet in onCreate, so the title is set only when it is
        // present.
        if (mTitlebar != null) {
            mTitlebar.setTitle(R.string.menu_manual_download);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_manual_download, container, false);
        TextView modelText = (TextView) view.findViewById(R.id.frag_manual_model);
        Button downloadButton = (Button) view.findViewById(R.id.frag_manual_download_button);
        modelInfo = FirmwareManager.getInstance().getSPLastConnectedModelInfo(mActivity);
        if (modelInfo == null) {
            modelText.setText(R.string.no_connected_model);
            downloadButton.setEnabled(false);
        } else {
            modelText.setText(modelInfo.getModelName());
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    private void startDownload() {
        showFullProgress();
        // Read before the worker starts, so the worker thread only receives plain strings.
        final String modelName = modelInfo.getModelName();
        final String localId = modelInfo.getLocalID();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int message = download(modelName, localId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideFullProgress();
                        // The application context is used, so the toast does not need this page to
                        // still be shown.
                        Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext().getString(message));
                    }
                });
            }
        }).start();
    }

    /**
     * Runs off the main thread; returns the message to show.
     */
    private int download(String modelName, String localId) {
        try {
            // A model "X" with local id "7", for example, gives ModelNm=X_7 (URL-encoded) followed
            // by &FileType=pdf.
            String lookup = System.getProperty("firmware.version.url", VERSION_URL)
                    + "?ModelNm=" + URLEncoder.encode(modelName + "_" + localId, "UTF-8") + "&FileType=pdf";
            JSONObject reply = new JSONObject(new String(fetch(lookup), "UTF-8"));
            // A missing RCode reads as 0 through optInt, so anything but 1, including no RCode,
            // means no manual was found.
            if (reply.optInt("RCode") != 1) {
                return R.string.manual_not_found;
            }
            // getString throws when FirmUrl is absent, and the catch below reports that as a
            // network failure.
            byte[] file = fetch(reply.getString("FirmUrl"));
            // Saved as the model name plus ".pdf"; FileOutputStream replaces any earlier file with
            // that name.
            File target = new File(new AmbaFile().getManualDir() + modelName + ".pdf");
            OutputStream out = new FileOutputStream(target);
            try {
                out.write(file);
            } finally {
                out.close();
            }
            return R.string.msg_complete_download;
        } catch (Exception e) {
            Logger.w(TAG, "manual download failed: " + e);
            return R.string.firmeare_download_failed_network;
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only the connect timeout is set; reading uses the connection's default.
        conn.setConnectTimeout(10000);
        try {
            // Any status other than 200 ends with an IOException that names the code and the URL.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The whole body is collected in memory before it is returned.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            // The connection is closed on both the success path and the error path.
            conn.disconnect();
        }
    }
}
