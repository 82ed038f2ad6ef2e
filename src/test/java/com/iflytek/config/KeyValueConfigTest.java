/*
 * Builds a KeyValueConfig with parse, put and putWithPolicy, then checks that its toString, read
 * back into a new instance by reset, keeps the same entries.
 */
package com.iflytek.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueConfigTest {

    @Test
    public void writtenStringReadsBackTheSameEntries() {
        KeyValueConfig config = new KeyValueConfig();
        config.parse("appid=12ab,timeout=30,=x,bad");
        config.put("engine", "cloud");
        // The assertion below expects 30, so passing false here must leave an existing key
        // unchanged.
        config.putWithPolicy("timeout", "60", false);

        KeyValueConfig read = new KeyValueConfig();
        read.reset(config.toString());
        assertEquals("12ab", read.getString("appid", null));
        assertEquals(30, read.getInt("timeout", 0));
        assertEquals("cloud", read.get("engine"));
        assertNull(read.get(""));
        // Only appid, timeout and engine should remain, so parse must drop "=x" and "bad".
        assertEquals(3, read.toString().split(",").length);
    }
}
