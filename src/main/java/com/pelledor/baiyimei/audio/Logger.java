/*
 * Formats log messages and writes them to the platform log under one fixed tag. The short names e,
 * i and w forward to error, info and warn, and all level methods share format, which never throws
 * on a bad pattern. logError alone takes its own tag and an unformatted message.
 */
package com.pelledor.baiyimei.audio;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * 日志工具：格式串日志，写到 android.util.Log。
 * 格式串按 String.format 处理；没有参数时原样输出（文本里可以有 %），
 * 格式串里没有 % 或格式不对时把参数接在后面，不会抛异常。
 */
public class Logger {
    private static final String TAG = "baiyimei";

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void warn(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        error(fmt, args);
    }

    public static void i(String fmt, Object... args) {
        info(fmt, args);
    }

    public static void w(String fmt, Object... args) {
        warn(fmt, args);
    }

    public static void logError(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.e(tag, String.valueOf(msg));
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            fmt = "null";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        // With no % there is nothing for String.format to fill, so the arguments are appended
        // instead: ("count", 3) gives "count 3". ("%d items", "x") throws
        // IllegalFormatConversionException and falls through to "%d items x".
        if (fmt.indexOf('%') >= 0) {
            try {
                return String.format(fmt, args);
            } catch (IllegalFormatException ignored) {
                // 格式不对：原文加参数
            }
        }
        StringBuilder sb = new StringBuilder(fmt);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
