/*
 * Covers commands sent to a connected dashcam: listing, downloading and deleting recordings, a
 * failing download, live view and recording switches, hotspot entries, and firmware upload. The
 * @Before method connects the shared connection through the hotspot, so each test starts
 * Connected. list and download wrap the callback APIs: each collects callbacks into a list, waits
 * for the first, and returns it, which turns the asynchronous calls into plain values for the
 * asserts.
 */
package com.jaltato.thinkwarecloud.amba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaDownloadListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaUploadListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashcamFilesTest extends DashcamTestBase {

    @Before
    public void connectThroughHotspot() throws Exception {
        turnHotspotOn();
        // Resets the shared connection first so that connect starts from NotConnected.
        connection.setNotConnectState();
        connection.connect(context, "127.0.0.1");
        waitForState(Enums.AmbaConnectionState.Connected);
    }

    private ArrayList<AmbaFile> list(AmbaFile.Type type) throws InterruptedException {
        final List<ArrayList<AmbaFile>> result = new ArrayList<>();
        // Only the file list is kept; the error argument is ignored.
        connection.getFileList(type, (error, files) -> result.add(files));
        waitFor("file list", 5000, () -> !result.isEmpty());
        // Returns the first reply; any later reply is ignored.
        return result.get(0);
    }

    /** Downloads the files; returns the error, or Nothing once the last file is reported. */
    private Enums.AmbaDownloadError download(AmbaFile file) throws InterruptedException {
        final List<Enums.AmbaDownloadError> result = new ArrayList<>();
        connection.downloadFiles(new ArrayList<>(Collections.singletonList(file)), new AmbaDownloadListener() {
            public void onBytesProgress(int downloaded, int total) {
            }

            public void onDownloadError(Enums.AmbaDownloadError error) {
                result.add(error);
            }

            public void onFileProgress(AmbaFile ambaFile, int index, int total) {
                // An index equal to the total marks the final file, which is recorded as Nothing.
                // An error reported before it comes first in the list and is what the method
                // returns.
                if (index == total) {
                    result.add(Enums.AmbaDownloadError.Nothing);
                }
            }
        });
        waitFor("download", 5000, () -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void listsDownloadsAndDeletesRecordings() throws Exception {
        ArrayList<AmbaFile> continuous = list(AmbaFile.Type.Contiuous);
        // The dashcam holds two continuous recordings and one event recording.
        assertEquals(2, continuous.size());
        assertEquals(1, list(AmbaFile.Type.Event).size());

        AmbaFile first = continuous.get(0);
        assertEquals(Enums.AmbaDownloadError.Nothing, download(first));
        byte[] held = Files.readAllBytes(new File(dashcam.getRoot(), "SD0/" + first.folder + "/" + first.file).toPath());
        assertArrayEquals(held, Files.readAllBytes(new File(first.getLocalFilename()).toPath()));

        final AmbaFile second = continuous.get(1);
        final List<AmbaFile> deleted = new ArrayList<>();
        // The delete callback records each file it reports; the wait ends at the first.
        connection.deleteFiles(new ArrayList<>(Collections.singletonList(second)), (file, index, total) -> deleted.add(file));
        waitFor("delete", 5000, () -> !deleted.isEmpty());
        assertEquals(second, deleted.get(0));
        // Listing again shows that only the first recording is left.
        ArrayList<AmbaFile> after = list(AmbaFile.Type.Contiuous);
        assertEquals(1, after.size());
        assertEquals(first.file, after.get(0).file);
    }

    @Test
    public void aFileTheDashcamDoesNotHoldFailsTheDownload() throws Exception {
        // A full path with a folder part, naming a recording the dashcam does not hold.
        AmbaFile missing = AmbaFile.getAmbaFile("SD0/NORMAL/REC_2020_01_01_00_00_00_F.MP4");
        assertEquals(Enums.AmbaDownloadError.ServerReportedFailure, download(missing));
        // A failed download leaves no local file behind.
        assertFalse(new File(missing.getLocalFilename()).exists());
    }

    @Test
    public void liveViewOnGivesTheDashcamsUrlAndRecordingStopsAndRestarts() throws Exception {
        final List<Boolean> results = new ArrayList<>();
        // A true result means live view is on, and the cached device status then carries a URL
        // built from the dashcam's command port and /live.
        connection.reqRtspOnState(results::add);
        waitFor("live view", 5000, () -> !results.isEmpty());
        assertTrue(results.get(0));
        assertEquals("rtsp://127.0.0.1:" + dashcam.getCommandPort() + "/live", connection.getCachedDeviceStatus().liveViewUrl);

        connection.switchToSub(results::add);
        // Every call shares one results list, so sizes 2 and 3 mark the switch to sub and the
        // switch back to main.
        waitFor("recording stopped", 5000, () -> results.size() == 2);
        assertEquals("stopped", dashcam.getRecStatus());
        connection.switchToMain(results::add);
        waitFor("recording restarted", 5000, () -> results.size() == 3);
        assertEquals("recording", dashcam.getRecStatus());
        assertTrue(connection.isReady());
    }

    @Test
    public void anAddedHotspotIsListedAndCarriesThePhoneId() throws Exception {
        final List<Boolean> results = new ArrayList<>();
        // Both commands are sent before waiting; the wait counts both results.
        connection.addHotspot("CarWifi", "secret99", results::add);
        connection.infoHotspot("CarWifi", "secret99", results::add);
        waitFor("hotspot chosen", 5000, () -> results.size() == 2);

        final List<ArrayList<AmbaConnection.HotspotList>> lists = new ArrayList<>();
        // getPhoneIdArrayList parses the raw reply of the phone_id_info request; the added hotspot
        // is the second entry, at index 1.
        connection.getHotspotList(bytes -> lists.add(connection.getPhoneIdArrayList(bytes)), "phone_id_info");
        waitFor("hotspot list", 5000, () -> !lists.isEmpty());
        assertEquals("CarWifi", lists.get(0).get(1).ssid);

        final List<JSONObject> info = new ArrayList<>();
        connection.getBlackboxApInfo((success, json) -> info.add(json));
        waitFor("ap info", 5000, () -> !info.isEmpty());
        // The AP info reports the added SSID with INDEX "2".
        assertEquals("CarWifi", info.get(0).getString("SSID"));
        assertEquals("2", info.get(0).getString("INDEX"));

        // a hotspot the dashcam does not hold is answered as not found
        connection.infoHotspot("OtherWifi", "secret99", results::add);
        waitFor("hotspot not found", 5000, () -> results.size() == 3);
        // The third result, for the unknown SSID, is false.
        assertFalse(results.get(2));
    }

    @Test
    public void firmwareFilesArriveInTheSettingFolderAndTheUpgradeStarts() throws Exception {
        HashMap<Integer, String> files = new HashMap<>();
        // 150000 bytes with a nonzero last byte, so an upload that stopped early would fail the
        // byte comparison below.
        byte[] big = new byte[150000];
        big[149999] = 42;
        Files.write(folder.newFile("firmware.bin").toPath(), big);
        Files.write(folder.newFile("firmware.md5").toPath(), "abc".getBytes());
        // Keys 0 and 1 give the two files their order in the upload.
        files.put(0, new File(folder.getRoot(), "firmware.bin").getPath());
        files.put(1, new File(folder.getRoot(), "firmware.md5").getPath());
        final List<String> done = new ArrayList<>();
        // Uploads into the dashcam's SETTING folder; the listener records "sent/total" for each
        // file and the name of any error.
        connection.uploadFirmwareFiles("/tmp/SD0/SETTING/", files, new AmbaUploadListener() {
            public void onFileProgress(String filename, int filesSent, int totalFiles) {
                done.add(filesSent + "/" + totalFiles);
            }

            public void onBytesProgress(int uploadedBytes, int totalBytes) {
            }

            public void onUploadError(Enums.AmbaUploadError error) {
                done.add(error.toString());
            }
        });
        // "2/2" is reported when the second of the two files has been sent.
        waitFor("upload", 10000, () -> done.contains("2/2"));
        assertArrayEquals(big, Files.readAllBytes(new File(dashcam.getRoot(), "SD0/SETTING/firmware.bin").toPath()));

        final List<Boolean> started = new ArrayList<>();
        connection.startFirmwareUpgrade("", started::add);
        waitFor("upgrade", 5000, () -> !started.isEmpty());
        // The upgrade counts as started only if the callback reports true and the dashcam also
        // records the start.
        assertTrue(started.get(0) && dashcam.isUpgradeStarted());
    }
}
