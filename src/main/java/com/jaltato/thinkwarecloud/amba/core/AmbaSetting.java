/*
 * Holds one fixed-size settings blob for the camera and reads or writes its fields in place.
 * updateString loads a blob, getBytes hands one out, and the getters and setters work on the
 * shared array between those calls. Integer fields go through getInt and setInt, big-endian by
 * ByteBuffer's default order, and text fields go through getText and setText. equals and hashCode
 * compare the bytes, so they follow every setter call.
 */
package com.jaltato.thinkwarecloud.amba.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The camera's settings blob as it is downloaded from and uploaded to the camera. Layout
 * (big-endian 32-bit ints unless noted, byte offsets): 0 cfg_struct_version, 4 local_id,
 * 8 version (16 bytes of text, zero padded), 24 product_name (16 bytes of text), 40
 * driving_guide_version, 44 cur_language, 48 gmt_offset (minutes), 52 daylight_offset, 56
 * audio_ment_volume, 60 voice_ment, 64 security_led_mode, 68 speed_unit_format, 72 speed_stamp,
 * 76 enable_driving_guide, 80 audio_record, 84 partition_type, 88 front_brightness, 92
 * rear_brightness, 96 super_night_vision, 100 parking_mode, 104 parking_sensitivity, 108
 * impact_sensitivity, 112 memory_overwrite, 116 ldws, 120 fcws, 124 wifi_password (64 bytes of
 * text); 188 bytes in all.
 */
public class AmbaSetting {
    /**
     * The last field starts at 124 and is 64 bytes long, so 124 + 64 = 188.
     */
    public static final int SIZE = 188;
    /**
     * Each integer field takes 4 bytes and each text field 16, so VERSION at 8 is followed by
     * PRODUCT_NAME at 24 and DRIVING_GUIDE_VERSION at 40.
     */
    private static final int CFG_STRUCT_VERSION = 0, LOCAL_ID = 4, VERSION = 8, PRODUCT_NAME = 24,
            DRIVING_GUIDE_VERSION = 40, CUR_LANGUAGE = 44, GMT_OFFSET = 48, DAYLIGHT_OFFSET = 52,
            AUDIO_MENT_VOLUME = 56, VOICE_MENT = 60, SECURITY_LED_MODE = 64, SPEED_UNIT_FORMAT = 68,
            SPEED_STAMP = 72, ENABLE_DRIVING_GUIDE = 76, AUDIO_RECORD = 80, PARTITION_TYPE = 84,
            FRONT_BRIGHTNESS = 88, REAR_BRIGHTNESS = 92, SUPER_NIGHT_VISION = 96, PARKING_MODE = 100,
            PARKING_SENSITIVITY = 104, IMPACT_SENSITIVITY = 108, MEMORY_OVERWRITE = 112, LDWS = 116,
            FCWS = 120, WIFI_PASSWORD = 124;
    private static final int TEXT_LENGTH = 16, PASSWORD_LENGTH = 64;

    /**
     * The only state; it starts all zero, and each setter changes it directly, so the hash code
     * changes too and an instance should not be changed while it sits in a hash set.
     */
    private final byte[] data = new byte[SIZE];

    /**
     * Takes a new blob. A shorter array (leading zero bytes lost, as BigInteger gives them) or a
     * longer one (a leading sign byte) is aligned at its end.
     */
    public void updateString(byte[] bytes) {
        // Worked numbers: a 187-byte input gives length 187, leaves data[0] zero and fills
        // data[1..187]; a 189-byte input gives length 188 and drops the input's first byte; an
        // empty input leaves all zeros.
        int length = Math.min(bytes.length, SIZE);
        // Clears the array first, so the bytes an aligned shorter input does not cover are zero
        // and not left over from the previous blob.
        Arrays.fill(data, (byte) 0);
        System.arraycopy(bytes, bytes.length - length, data, SIZE - length, length);
    }

    public byte[] getBytes() {
        // Returns a clone, so a caller that changes the array does not change this setting.
        return data.clone();
    }

    public AmbaSetting getCopy() {
        AmbaSetting copy = new AmbaSetting();
        // data is exactly SIZE long, so updateString copies it whole into the new instance's own
        // array.
        copy.updateString(data);
        return copy;
    }

    /**
     * The blob as upper-case hex text, two digits a byte.
     */
    @Override
    public String toString() {
        // Each byte gives two digits, so the text is always 376 characters long.
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AmbaSetting && Arrays.equals(data, ((AmbaSetting) other).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    private int getInt(int offset) {
        // A new wrapper on each call, with an absolute read that moves no position, so calls share
        // no buffer state; for example, bytes 00 00 01 E0 at GMT_OFFSET read as 480.
        return ByteBuffer.wrap(data).getInt(offset);
    }

    private void setInt(int offset, int value) {
        ByteBuffer.wrap(data).putInt(offset, value);
    }

    private String getText(int offset) {
        int end = offset;
        // Stops at the first zero byte or after 16 bytes, so a field filled to all 16 bytes is
        // returned whole, with no terminator needed.
        while (end < offset + TEXT_LENGTH && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    private void setText(int offset, int length, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The whole field is zeroed before the copy, so a shorter new value leaves no tail of the
        // old one.
        Arrays.fill(data, offset, offset + length, (byte) 0);
        // Input longer than the field is cut, so a 70-byte value keeps its first 64 bytes and then
        // has no zero terminator inside the field.
        System.arraycopy(bytes, 0, data, offset, Math.min(bytes.length, length));
    }

    public int get_cfg_struct_version() { return getInt(CFG_STRUCT_VERSION); }
    public int get_local_id() { return getInt(LOCAL_ID); }
    public String get_version() { return getText(VERSION); }
    public String get_product_name() { return getText(PRODUCT_NAME); }
    public int get_driving_guide_version() { return getInt(DRIVING_GUIDE_VERSION); }
    public int get_partition_type() { return getInt(PARTITION_TYPE); }

    public int get_cur_language() { return getInt(CUR_LANGUAGE); }
    public void set_cur_language(int value) { setInt(CUR_LANGUAGE, value); }
    public int get_gmt_offset() { return getInt(GMT_OFFSET); }
    public void set_gmt_offset(int value) { setInt(GMT_OFFSET, value); }
    public int get_daylight_offset() { return getInt(DAYLIGHT_OFFSET); }
    public void set_daylight_offset(int value) { setInt(DAYLIGHT_OFFSET, value); }
    public int get_audio_ment_volume() { return getInt(AUDIO_MENT_VOLUME); }
    public void set_audio_ment_volume(int value) { setInt(AUDIO_MENT_VOLUME, value); }
    public int get_voice_ment() { return getInt(VOICE_MENT); }
    public void set_voice_ment(int value) { setInt(VOICE_MENT, value); }
    public int get_security_led_mode() { return getInt(SECURITY_LED_MODE); }
    public void set_security_led_mode(int value) { setInt(SECURITY_LED_MODE, value); }
    public int get_speed_unit_format() { return getInt(SPEED_UNIT_FORMAT); }
    public void set_speed_unit_format(int value) { setInt(SPEED_UNIT_FORMAT, value); }
    public int get_speed_stamp() { return getInt(SPEED_STAMP); }
    public void set_speed_stamp(int value) { setInt(SPEED_STAMP, value); }
    public int get_enable_driving_guide() { return getInt(ENABLE_DRIVING_GUIDE); }
    public void set_enable_driving_guide(int value) { setInt(ENABLE_DRIVING_GUIDE, value); }
    public int get_audio_record() { return getInt(AUDIO_RECORD); }
    public void set_audio_record(int value) { setInt(AUDIO_RECORD, value); }
    public void set_partition_type(int value) { setInt(PARTITION_TYPE, value); }
    public int get_front_brightness() { return getInt(FRONT_BRIGHTNESS); }
    public void set_front_brightness(int value) { setInt(FRONT_BRIGHTNESS, value); }
    public int get_rear_brightness() { return getInt(REAR_BRIGHTNESS); }
    public void set_rear_brightness(int value) { setInt(REAR_BRIGHTNESS, value); }
    public int get_super_night_vision() { return getInt(SUPER_NIGHT_VISION); }
    public void set_super_night_vision(int value) { setInt(SUPER_NIGHT_VISION, value); }
    public int get_parking_mode() { return getInt(PARKING_MODE); }
    public void set_parking_mode(int value) { setInt(PARKING_MODE, value); }
    public int get_parking_sensitivity() { return getInt(PARKING_SENSITIVITY); }
    public void set_parking_sensitivity(int value) { setInt(PARKING_SENSITIVITY, value); }
    public int get_impact_sensitivity() { return getInt(IMPACT_SENSITIVITY); }
    public void set_impact_sensitivity(int value) { setInt(IMPACT_SENSITIVITY, value); }
    public int get_memory_overwrite() { return getInt(MEMORY_OVERWRITE); }
    public void set_memory_overwrite(int value) { setInt(MEMORY_OVERWRITE, value); }
    public int get_ldws() { return getInt(LDWS); }
    public void set_ldws(int value) { setInt(LDWS, value); }
    public int get_fcws() { return getInt(FCWS); }
    public void set_fcws(int value) { setInt(FCWS, value); }
    public void set_wifi_password(String value) { setText(WIFI_PASSWORD, PASSWORD_LENGTH, value); }
}
