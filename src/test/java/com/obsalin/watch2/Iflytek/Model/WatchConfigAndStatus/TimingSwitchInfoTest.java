/*
 * Checks the two comma forms TimingSwitchInfo parses. Three fields give one enable flag shared by
 * the on and off times. Four fields give on flag, on time, off flag and off time, in that order.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimingSwitchInfoTest {

    @Test
    public void timingSwitchReadsOneSwitchForBothOrOneEach() {
        TimingSwitchInfo shared = new TimingSwitchInfo("1,25200,79200");
        assertTrue(shared.isOnEnable());
        assertTrue(shared.isOffEnable());
        assertEquals(25200L, shared.getOnTime());
        assertEquals(79200L, shared.getOffTime());

        // Traced: flag 1 turns on at 25200, and flag 0 turns off disabled at 79200.
        TimingSwitchInfo each = new TimingSwitchInfo("1,25200,0,79200");
        assertTrue(each.isOnEnable());
        assertFalse(each.isOffEnable());
        assertEquals(25200L, each.getOnTime());
        assertEquals(79200L, each.getOffTime());
    }
}
