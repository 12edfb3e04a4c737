package com.evritor;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What reached the game: the UnityPlayer stand-in logs each UnitySendMessage under "Unity". */
public final class UnityMessages {
    public static List<String> all() {
        return ofTag("Unity");
    }

    public static List<String> ofTag(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
