/*
 * Gives each record level the Log priority it is written at.
 */
package com.veldavan.face.log;

import android.util.Log;

/**
 * 事件记录级别，对应 Android 日志级别。
 */
public enum RecordLevel {
    LOG_INFO(Log.INFO);

    public final int priority;

    RecordLevel(int priority) {
        this.priority = priority;
    }
}
