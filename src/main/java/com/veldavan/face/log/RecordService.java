/*
 * Formats key-value pairs into one line and writes it through Log.println at the level's priority,
 * with the event as the tag.
 */
package com.veldavan.face.log;

import android.util.Log;

/**
 * 事件记录：将事件及其键值对写入 Android 日志。
 */
public class RecordService {
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    /** pairs are keys and values in turn; a key without a value is logged alone. */
    public void recordEvent(RecordLevel level, String event, String... pairs) {
        StringBuilder message = new StringBuilder();
        // Steps by two; for example, pairs a, 1, b give the message a=1, b.
        for (int i = 0; i < pairs.length; i += 2) {
            if (message.length() > 0) {
                message.append(", ");
            }
            message.append(pairs[i]);
            if (i + 1 < pairs.length) {
                message.append('=').append(pairs[i + 1]);
            }
        }
        Log.println(level.priority, event, message.toString());
    }
}
