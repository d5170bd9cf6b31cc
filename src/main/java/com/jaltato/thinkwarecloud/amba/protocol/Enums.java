/*
 * Groups the enums for connection states, camera models, notifications, upload and download errors
 * and disconnection reasons, and maps model name strings to AmbaModel values. parseModel matches
 * exact strings only. AmbaModel.toString turns underscores into hyphens for most names, so the
 * printed form of most models is a string that parseModel accepts again.
 */
package com.jaltato.thinkwarecloud.amba.protocol;

import android.text.TextUtils;

/**
 * Holds Enum values
 */
public class Enums {

    /**
     * Returned by parseModel when the name is null.
     */
    public static final AmbaModel DEFAULT_MODEL = AmbaModel.F800PRO;

    /**
     * Enum to represent specific Amba Connection State
     */
    public enum AmbaConnectionState {
        ClientNotConnected,
        ClientConnecting,
        ClientConnected,
        ClientDisconnecting,
        NotConnected,
        Connecting,
        Connected,
        Disconnecting
    }

    /**
     * This enum will represent mutually exclusive list of possible camera models.
     */
    public enum AmbaModel {
        Null,
        UnknownModel,
        F750,
        F770,
        IB01,
        X350,
        IB01_AU,
        F800,
        Count,
        Safe,
        F800PRO,
        F200,
        Remote,
        FA200,
        DVR_F800PRO,
        DVR_F200,
        Q800PRO,
        QA100,
        D2K64D,
        DC_H1_FG,
        DC_M1_FG,
        BLACK_M1G,
        U1000,
        T700,
        QUANTUM_4K,
        EM1,
        DC_U1_FG;

        /**
         * Every underscore becomes a hyphen except in BLACK_M1G: DC_H1_FG prints as DC-H1-FG,
         * BLACK_M1G keeps its underscore, and names without an underscore print unchanged.
         */
        @Override
        public String toString() {
            if (super.toString().contains("_") && !TextUtils.equals(super.toString(), "BLACK_M1G")) {
                return super.toString().replaceAll("_", "-");
            }
            return super.toString();
        }
    }

    /**
     * This method will parse the model name and return the matching Enum type.
     * <br/>
     * If the model name is null the Default model enum type is returned; if it is unknown
     * {@link AmbaModel#UnknownModel} is returned.
     *
     * @param modelName the model name as a String.
     * @return correct {@link AmbaModel} model.
     */
    public static AmbaModel parseModel(String modelName) {
        // Comparisons are exact and case-sensitive, so f200 or a name with surrounding spaces
        // falls through to UnknownModel.
        if (modelName == null)
            return Enums.DEFAULT_MODEL;
        if ("F200".equals(modelName))
            return AmbaModel.F200;
        if ("FA200".equals(modelName))
            return AmbaModel.FA200;
        if ("F750".equals(modelName))
            return AmbaModel.F750;
        if ("F770".equals(modelName))
            return AmbaModel.F770;
        if ("X350".equals(modelName))
            return AmbaModel.X350;
        if ("IB01".equals(modelName))
            return AmbaModel.IB01;
        // The combined string F800;F750 is treated as an F800.
        if ("F800;F750".equals(modelName))
            return AmbaModel.F800;
        if ("F800".equals(modelName))
            return AmbaModel.F800;
        if ("F800PRO".equals(modelName))
            return AmbaModel.F800PRO;
        if ("DVR-F800PRO".equals(modelName))
            return AmbaModel.DVR_F800PRO;
        if ("DVR-F200".equals(modelName))
            return AmbaModel.DVR_F200;
        if ("Q800PRO".equals(modelName))
            return AmbaModel.Q800PRO;
        if ("QA100".equals(modelName))
            return AmbaModel.QA100;
        if ("D2K64D".equals(modelName))
            return AmbaModel.D2K64D;
        if ("DC-H1-FG".equals(modelName))
            return AmbaModel.DC_H1_FG;
        if ("DC-M1-FG".equals(modelName))
            return AmbaModel.DC_M1_FG;
        // Both BLACK_M1G and the short form M1 map here, so BLACK_M1G.toString() parses back to
        // the same value.
        if ("BLACK_M1G".equals(modelName) || "M1".equals(modelName))
            return AmbaModel.BLACK_M1G;
        if ("U1000".equals(modelName))
            return AmbaModel.U1000;
        if ("DC-U1-FG".equals(modelName))
            return AmbaModel.DC_U1_FG;
        if ("T700".equals(modelName))
            return AmbaModel.T700;
        // Both spellings are accepted, so QUANTUM_4K.toString(), which gives QUANTUM-4K, parses
        // back to the same value.
        if ("QUANTUM_4K".equals(modelName) || "QUANTUM-4K".equals(modelName))
            return AmbaModel.QUANTUM_4K;
        if ("EM1".equals(modelName))
            return AmbaModel.EM1;
        else {
            // IB01_AU, Null, Count, Safe and Remote have no matching string, so parseModel never
            // returns them. IB01_AU.toString() gives IB01-AU, which also ends here.
            return AmbaModel.UnknownModel;
        }
    }

    /**
     * An Enum representing general Amba Connection notifications
     */
    public enum AmbaNotification {
        /**
         * Values passed to AmbaConnectionListener.onGeneralNotification.
         */
        UnknownError,
        StartingConversation,
        RearCamDisconnection,
        FileDownloadComplete,
        FileDownloadFail,
        Timeout,
        ModelDetected,
        Count
    }

    /**
     * UserCanceled appears only here and not in AmbaDownloadError.
     */
    public enum AmbaUploadError {
        Nothing,
        InsufficientMemory,
        UserCanceled,
        ServerReportedFailure
    }

    public enum AmbaDownloadError {
        Nothing,
        InsufficientMemory,
        ServerReportedFailure
    }

    /**
     * BinarySocketConnector reports Nothing when the data socket opened and ConnectionFailure when
     * it did not.
     */
    public enum AmbaDisconnectionReason {
        Nothing,
        Unknown,
        ByUser,
        ConnectionFailure,
        ReaderStreamError,
        WriterStreamError,
        ResponseError,
        TimeoutExpired,
        SystemTimeout,
        RequestTimeout,
        WiFiNotEnabled,
        NoWiFi,
        InvalidSsid,
        NoLocalIpAddress,
        ServerShutdown,
        ServerError,
        ResetWiFi,
        BurnFirmware,
        WifiOff,
        Count
    }
}
