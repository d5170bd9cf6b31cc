/*
 * Turns dashcam file listings and server record entries into AmbaFile objects, and maps each one
 * to local folders and camera-side paths. parseList splits a raw listing into lines and passes
 * each line to getAmbaFile. getAmbaFile tries the folder-qualified pattern first and then the
 * bare-name pattern, and fills the fields through setParts or setUrlParts. Every local directory
 * helper, and the downloaded check made during parsing, concatenates the static baseDir, so init
 * must run first. Type maps filename prefixes to recording kinds, and its int value is packed into
 * the list and delete key strings.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import androidx.annotation.Nullable;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.network.entry.RecordListEntry;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmbaFile {
    /**
     * Matches a bare name shaped like EVT_yyyy_MM_dd_HH_mm_ss_F.mp4. Group 1 is the whole name, 2
     * the prefix, 3 the six-number stamp, 11 the channel character and 12 the extension. The
     * prefix may contain underscores, as in SOS_REC, because backtracking leaves exactly six
     * number groups for the stamp.
     */
    public static final String FILE_REGEX = "^((\\w+)_(((\\d+)_(\\d+)_(\\d+))_(\\d+)_(\\d+)_(\\d+))_(\\w)\\.(\\w+))$";
    /**
     * The same name preceded by root and folder. Group 1 runs up to the first '/' and group 2 up
     * to the last '/', since the name itself can't contain '/'. Every file group therefore shifts
     * by two: the stamp is group 5, the channel 13 and the extension 14, as setParts reads them.
     */
    public static final String REGEX = "^(.+?)/(.+?)/((\\w+)_(((\\d+)_(\\d+)_(\\d+))_(\\d+)_(\\d+)_(\\d+))_(\\w)\\.(\\w+))$";
    public static final Pattern PATTERN = Pattern.compile(REGEX);
    public static final Pattern FILE_PATTERN = Pattern.compile(FILE_REGEX);
    private static final String logTag = "AmbaFile";
    private static String baseDir;
    public Channel channel = Channel.Front;
    public String ext;
    public String file;
    public String folder;
    public Type type;
    public long timeInMillis;
    /**
     * Lowercased first character of the segment before the first '/'; stays '\0' for entries
     * parsed from a bare name.
     */
    public char root;
    public String path;
    public boolean selected;
    public boolean downloaded;
    /**
     * 1-based position among the lines parseList accepted; it is also packed into getDeleteKey.
     */
    public int index;
    public String recordId;
    public String recordFileName;
    public String recordFilePath;
    public String recordDownUrl;
    public String recordPlayUrl;
    public String recordStatus;

    /**
     * Returns null when neither pattern matches. Because && short-circuits, fileMatcher.find runs
     * only when the folder pattern failed, so setUrlParts only ever receives a matcher that has
     * matched.
     */
    @Nullable
    public static AmbaFile getAmbaFile(String text) {
        Matcher matcher = PATTERN.matcher(text);
        Matcher fileMatcher = FILE_PATTERN.matcher(text);
        boolean withFolder = matcher.find();
        if (!withFolder && !fileMatcher.find()) {
            return null;
        }
        AmbaFile ambaFile = new AmbaFile();
        ambaFile.path = text;
        if (withFolder) {
            ambaFile.setParts(matcher);
        } else {
            ambaFile.setUrlParts(fileMatcher);
        }
        return ambaFile;
    }

    /**
     * Free bytes on the filesystem that holds path. Before API 18 both the block count and the
     * block size are widened to long before multiplying, so large volumes don't overflow int.
     */
    public static long getAvailableBytes(String path) {
        StatFs statFs = new StatFs(path);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBytes() : (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
    }

    /**
     * Example: Event (value 1) with flag true gives 32 | 1<<8 | 1 = 289, so the key is
     * "filelist;289". TimeLapse takes Motion's value 4, so without the flag it gives 32 | 1024 =
     * 1056.
     */
    public static String getFileListStatusKey(Type type, boolean flag) {
        int typeValue = type.getIntValue();

        // type value above bit 8, 0x20 marker, flag in bit 0
        int key = 32 | typeValue << 8 | (flag ? 1 : 0);
        return "filelist;" + key;
    }

    /**
     * Calls mkdirs on every call, which does nothing if the folder exists, and returns the path
     * with a trailing '/'; the other directory helpers below work the same way.
     */
    public static String getFirmwareDir() {
        String dir = baseDir + "firmware/";
        new File(dir).mkdirs();
        return dir;
    }

    public static String getLocalSaveDirectory() {
        return baseDir;
    }

    /**
     * The record's file name must match FILE_PATTERN, otherwise null is returned. path holds the
     * play URL here, not a camera path, and root and folder are left unset.
     */
    public static AmbaFile getServerFile(RecordListEntry recordListEntry) {
        String fileName = recordListEntry.getValue("recordFileName");
        Matcher matcher = FILE_PATTERN.matcher(fileName);
        if (!matcher.find()) {
            return null;
        }
        AmbaFile ambaFile = new AmbaFile();
        ambaFile.setUrlParts(matcher);
        ambaFile.recordId = recordListEntry.getValue("recordId");
        ambaFile.path = recordListEntry.getValue("recordPlayUrl");
        ambaFile.recordDownUrl = recordListEntry.getValue("recordDownUrl");
        ambaFile.recordPlayUrl = recordListEntry.getValue("recordPlayUrl");
        ambaFile.recordFileName = fileName;
        ambaFile.recordFilePath = recordListEntry.getValue("recordFilePath");
        return ambaFile;
    }

    public static String getVideoDir() {
        String dir = baseDir + "video/";
        new File(dir).mkdirs();
        return dir;
    }

    public static void init(Context context) {
        // Must run before any directory helper or parseList, because they all concatenate baseDir.
        baseDir = String.format("%s/", context.getExternalFilesDir(null).getAbsolutePath());
    }

    /**
     * Decodes the bytes with the platform default charset, turns backslashes into '/' so camera
     * paths fit REGEX, and splits on '\n'. Lines that match neither pattern are skipped without
     * using up an index, so three valid lines among blank ones get indexes 1, 2 and 3.
     */
    public static ArrayList<AmbaFile> parseList(byte[] data) {
        ArrayList<AmbaFile> arrayList = new ArrayList<AmbaFile>();
        String text = new String(data, 0, data.length);
        String[] lines = text.replace('\\', '/').split("\n");
        int count = 0;
        for (String line : lines) {
            AmbaFile ambaFile = AmbaFile.getAmbaFile(line);
            if (ambaFile == null) continue;
            ambaFile.updateDownloadedState();
            ambaFile.index = ++count;
            arrayList.add(ambaFile);
        }
        return arrayList;
    }

    /**
     * Marks the entry downloaded when a file of the same name already exists in the local video
     * folder.
     */
    private void updateDownloadedState() {
        String localFilename = this.getLocalFilename();
        this.downloaded = new File(localFilename).exists();
    }

    /**
     * Example: a Manual entry (value 2) at index 5 gives 2<<12 | 5 = 8197, so
     * "delfile_index;8197". type must be non-null, and index must stay below 4096 to keep out of
     * the type bits.
     */
    public String getDeleteKey() {
        int typeValue = this.type.getIntValue();

        // type value from bit 12 up, file index below
        int key = typeValue << 12 | this.index;
        return "delfile_index;" + key;
    }

    public String getDrivingInfoDir() {
        String dir = baseDir + "drivinginfo/";
        new File(dir).mkdirs();
        return dir;
    }

    public String getLocalFilename() {
        return getVideoDir() + this.file;
    }

    public String getManualDir() {
        String dir = baseDir + "manual/";
        new File(dir).mkdirs();
        return dir;
    }

    /**
     * Builds a camera path under /tmp/SD0; it relies on folder, which only entries parsed with a
     * folder have.
     */
    public String getRemoteFilename() {
        return "/tmp/SD0/" + this.folder + "/" + this.file;
    }

    public String getSafeCameraDir() {
        String dir = baseDir + "safecamera/";
        new File(dir).mkdirs();
        return dir;
    }

    /**
     * The stamp is parsed in GMT, so timeInMillis is the camera's clock reading taken as UTC; an
     * unparsable stamp leaves 0. Any channel letter other than "F" counts as Rear, and an unknown
     * prefix leaves type null.
     */
    protected void setParts(Matcher matcher) {
        String rootText = matcher.group(1);
        // Always true for a REGEX match, because group 1 needs at least one character.
        if (rootText.length() > 0) {
            this.root = matcher.group(1).toLowerCase().charAt(0);
        }
        this.folder = matcher.group(2);
        this.file = matcher.group(3);
        this.type = Type.fromPrefixString(matcher.group(4));
        try {
            String dateText = matcher.group(5);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            TimeZone timeZone = TimeZone.getTimeZone("GMT0000");
            simpleDateFormat.setTimeZone(timeZone);
            this.timeInMillis = simpleDateFormat.parse(dateText).getTime();
        } catch (ParseException parseException) {
            parseException.printStackTrace();
            this.timeInMillis = 0;
        }
        String channelText = matcher.group(13);
        this.channel = "F".equals(channelText) ? Channel.Front : Channel.Rear;
        this.ext = matcher.group(14);
    }

    /**
     * Same steps as setParts, using FILE_REGEX group numbers, which are two lower; root and folder
     * are left as they were.
     */
    protected void setUrlParts(Matcher matcher) {
        this.file = matcher.group(1);
        this.type = Type.fromPrefixString(matcher.group(2));
        try {
            String dateText = matcher.group(3);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            TimeZone timeZone = TimeZone.getTimeZone("GMT0000");
            simpleDateFormat.setTimeZone(timeZone);
            this.timeInMillis = simpleDateFormat.parse(dateText).getTime();
        } catch (ParseException parseException) {
            parseException.printStackTrace();
            this.timeInMillis = 0;
        }
        String channelText = matcher.group(11);
        this.channel = "F".equals(channelText) ? Channel.Front : Channel.Rear;
        this.ext = matcher.group(12);
    }

    @Override
    public String toString() {
        return "AmbaFile:" + this.index + "." + this.file;
    }

    public interface FileCountBlock {
        void onFileCount(int count);
    }

    public interface FileInfoBlock {
        void onFileInfo(FileInfo fileInfo);
    }

    public interface FileResultBlock {
        void onFileResult(int result, ArrayList<AmbaFile> files);
    }

    public interface HotspotResuleListener {
        void onHotspotResult(byte[] data);
    }

    public static class FileInfo {
        public String date;
        public int duration;
        public String filename;
        public String resolution;
        public int size;
        public String type;

        public static FileInfo parse(AmbaJsonMessage ambaJsonMessage) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.date = ambaJsonMessage.getString("date");
            fileInfo.filename = ambaJsonMessage.getString("filename");
            fileInfo.type = ambaJsonMessage.getString("type");
            fileInfo.size = ambaJsonMessage.getInt("size");
            fileInfo.duration = ambaJsonMessage.getInt("duration");
            fileInfo.resolution = ambaJsonMessage.getString("resolution");
            return fileInfo;
        }
    }

    public static enum Channel {
        Front,
        Rear;
    }

    /**
     * Declaration order, and so each ordinal, does not follow intValue: Download is 12 but is
     * declared before BackUp, which is 6.
     */
    public static enum Type {
        Contiuous(0),
        Event(1),
        Manual(2),
        Park(3),
        Motion(4),
        SosRec(5),
        Download(12),
        BackUp(6),
        DualSave(7),
        TimeLapse(8),
        DrivingShock(9),
        ParkingShock(10),
        SOS(11);

        private static final String[] prefixes;
        private static final Type[] types;
        private final int intValue;

        static {
            // types and prefixes are parallel arrays matched by position, not by intValue. Slot 6
            // pairs DSEVT with DualSave (value 7) and slots 7 and 8 are empty. Download and BackUp
            // have no slot, so fromPrefixString never returns them.
            types = new Type[]{Contiuous, Event, Manual, Park, Motion, SosRec, DualSave, null, null, TimeLapse, DrivingShock, ParkingShock, SOS};
            prefixes = new String[]{"REC", "EVT", "MAN", "PAK", "MOT", "SOS_REC", "DSEVT", "", "", "TIM", "DRIVINGSHOCK", "PARKINGSHOCK", "SOS"};
        }

        private Type(int value) {
            this.intValue = value;
        }

        /**
         * Exact, case-sensitive linear scan. An unknown prefix gives null, and an empty string
         * hits slot 7 and also gives null.
         */
        public static Type fromPrefixString(String prefix) {
            for (int i = 0; i < prefixes.length; ++i) {
                if (!prefixes[i].equals(prefix)) continue;
                return types[i];
            }
            return null;
        }

        public int getIntValue() {
            // time-lapse files use the motion type value
            return this == TimeLapse ? Motion.intValue : this.intValue;
        }

        public String getPrefix() {
            // prefixes is laid out like types; Download and BackUp have no slot
            int slot = java.util.Arrays.asList(types).indexOf(this);
            return slot < 0 ? "" : prefixes[slot];
        }

        /**
         * Contiuous, Download and BackUp fall through to the continuous label; SosRec and SOS
         * share one label.
         */
        public int getStringResourceId() {
            switch (this) {
                case Motion:
                    return R.string.common_parking_motion;
                case Park:
                    return R.string.common_parking_event;
                case Manual:
                    return R.string.common_manual_rec;
                case TimeLapse:
                    return R.string.time_lapse;
                case DualSave:
                    return R.string.common_dualsave;
                case Event:
                    return R.string.common_cont_event;
                case DrivingShock:
                    return R.string.str_driving_shock_video;
                case ParkingShock:
                    return R.string.str_parking_shock_video;
                case SosRec:
                case SOS:
                    return R.string.common_manual_sos;
            }
            return R.string.common_continuous;
        }
    }
}
