/*
 * Checks AmbaFile's file-name mapping: the prefix a Type yields, and how getAmbaFile splits a name
 * with no folder into type, channel and extension.
 */
package com.jaltato.thinkwarecloud.amba;

import static org.junit.Assert.assertEquals;

import com.jaltato.thinkwarecloud.amba.core.AmbaFile;

import org.junit.Test;

public class AmbaFileTest {

    @Test
    public void everyTypeGetsItsOwnPrefix() {
        assertEquals("TIM", AmbaFile.Type.TimeLapse.getPrefix());
        assertEquals("DSEVT", AmbaFile.Type.DualSave.getPrefix());
        assertEquals("DRIVINGSHOCK", AmbaFile.Type.DrivingShock.getPrefix());
        assertEquals("SOS", AmbaFile.Type.SOS.getPrefix());
    }

    @Test
    public void aBareFileNameIsRead() {
        // The PARKINGSHOCK prefix maps to ParkingShock, the trailing _R to Rear, and the text
        // after the dot becomes ext.
        AmbaFile file = AmbaFile.getAmbaFile("PARKINGSHOCK_2024_05_01_10_00_00_R.MP4");
        assertEquals(AmbaFile.Type.ParkingShock, file.type);
        assertEquals(AmbaFile.Channel.Rear, file.channel);
        assertEquals("MP4", file.ext);
    }
}
