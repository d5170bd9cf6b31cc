package com.jaltato.thinkwarecloud.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version rules behind the app-update prompt at start and the firmware-upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
public class UtilVersionTest {

    @Test
    public void versionsCompareByTheirNumbers() {
        // the manifest's installed version is 1.0.0
        assertEquals("major", Util.versionAndUpgradeCheck("2.0.0"));
        assertEquals("minor", Util.versionAndUpgradeCheck("1.0.10"));
        assertEquals("", Util.versionAndUpgradeCheck("1.0.0"));
        assertEquals("", Util.versionAndUpgradeCheck("0.9.9"));

        // firmware: true when the second is newer; parts compare as numbers, a "v" is ignored
        assertTrue(Util.compareToFirmwareVersion("1.02.03", "1.02.10"));
        assertFalse(Util.compareToFirmwareVersion("1.10.00", "1.9.99"));
        assertFalse(Util.compareToFirmwareVersion("v1.02.03", "1.02.03"));
        assertTrue(Util.compareForcedUpgradeVersion("2.00.01", "1.09.09"));
        assertFalse(Util.compareForcedUpgradeVersion("1.10.00", "1.02.00"));

        assertEquals("1.02.03", Util.getVersionString(0x01020300));
    }
}
