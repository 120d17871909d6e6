/*
 * Wraps android.util.Log in loggers tagged by a class's simple name or a given string, plus a
 * static helper that appends timestamped lines to a file in external storage. Each level method
 * writes only when its static flag is set, and passes the message through configPrintMsg so that
 * null prints as "null". The flags are shared by all instances, and every constructor resets them
 * through init; custom ignores them.
 */
package com.obtetra.acc_mobile.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogUtils {

    /**
     * Static, so one set of level switches governs every logger; verbose through wtf each check
     * one of these six.
     */
    private static boolean VERBOSE = false;
    private static boolean DEBUG = false;
    private static boolean INFO = false;
    private static boolean WARN = false;
    private static boolean ERROR = false;
    private static boolean ASSERT = false;

    private static final int LOGLEVEL = -1;

	private static final int k_max_logtag_length = 22;

    private String m_logTag;

    private static final boolean isDebug = false;


    public static LogUtils getLogger(Class classType) {
        return new LogUtils(classType);
    }

    public static LogUtils getLogger(String string) {
        return new LogUtils(string);
    }

    /**
     * Ignores the level flags and the instance tag; the caller supplies the tag.
     */
    public static void custom(String tag, String msg) {
        Log.d(tag, msg);
    }

    public LogUtils(Class classType) {
        m_logTag = createLogTag(classType);

        init();
    }

    public LogUtils(String string) {

        m_logTag = string;

        init();
    }

    public void verbose(String msg) {
        if (VERBOSE) {
            Log.v(m_logTag, configPrintMsg(msg));
        }
    }

    public void debug(String msg) {
        if (DEBUG) {
            Log.d(m_logTag, configPrintMsg(msg));
        }
    }

    public void info(String msg) {
        if (INFO) {
            Log.i(m_logTag, configPrintMsg(msg));
        }
    }

    public void warn(String msg) {
        if (WARN) {
            Log.w(m_logTag, configPrintMsg(msg));
        }
    }

    public void error(String msg) {
        if (ERROR) {
            Log.e(m_logTag, configPrintMsg(msg));
        }
    }

    public void error(String msg, Throwable throwable) {
        if (ERROR) {
            if (throwable != null) {
                Log.e(m_logTag, configPrintMsg(msg), throwable);
            }
            else {
                Log.e(m_logTag, configPrintMsg(msg));
            }
        }
    }

    public void wtf(String msg) {
        if (ASSERT) {
            Log.wtf(m_logTag, configPrintMsg(msg));
        }
    }

    /**
     * Creates the log tag from the class's simple name.
     *
     * @param classType
     * @return Log tag assigned from the calling class type.
     */
    private String createLogTag(Class classType) {
        return classType.getSimpleName();
    }

    /**
     * Opens the file in append mode, creating it first if it is absent. The pattern pads tag and
     * message to minimum widths of 2 and 3, so tag "A" and message "x" give a line ending in "[
     * A]:  x" followed by CRLF.
     */
    public static void logToFile(Context context, String logMessageTag, String logMessage) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "ACCMobileCrashLog.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            bufferedWriter.write(String.format("%1s [%2s]:%3s\r\n", getDataTimeStamp(), logMessageTag, logMessage));
            bufferedWriter.close();

            // Has the media scanner index the file so that other apps and USB hosts can see it.
            MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, null);

        } catch (IOException e) {
            // Failures are only logged; nothing reaches the caller.
            Log.e(LogUtils.class.getSimpleName(), "Unable to log exception to file");
        }

    }

    // All log levels are disabled.
    private void init() {
        // These fields are static, so building any logger also resets the levels of loggers that
        // already exist.
        VERBOSE = false;
        DEBUG = false;
        INFO = false;
        WARN = false;
        ERROR = false;
        ASSERT = false;
    }


    /**
     * Returns the message, or "null" for a null message.
     */
    private String configPrintMsg(String msg) {
        if (msg == null) {
            return "null";
        }

        return msg;
    }

    private static String getDataTimeStamp() {
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        // Uses short date and time styles in the default locale, so the prefix varies by device.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        String res = df.format(now);

        return res;
    }
}
