/*
 * Checks DeviceChatInfo equality as a LinkedHashSet uses it. Two objects parsed from the same JSON
 * count once, and one with another chat_id and no raw_text counts apart, so equals and hashCode
 * must agree.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class DeviceChatInfoTest {

    /** DeviceChatFragment drops duplicates through a LinkedHashSet: the same chat fetched twice is kept once. */
    @Test
    public void sameChatFetchedTwiceIsOneInASet() {
        String json = "{\"chat_id\":7,\"create_time\":100,\"raw_text\":\"你好\"}";
        DeviceChatInfo first = new DeviceChatInfo(JSON.parseObject(json));
        DeviceChatInfo again = new DeviceChatInfo(JSON.parseObject(json));
        DeviceChatInfo other = new DeviceChatInfo(JSON.parseObject("{\"chat_id\":8,\"create_time\":100}"));
        assertEquals(2, new LinkedHashSet<>(Arrays.asList(first, again, other)).size());
    }
}
