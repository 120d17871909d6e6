/*
 * Catches uncaught throwables, turns each into a plain-text crash report, writes it to a log file,
 * then opens an error screen with the report and kills the process. The report is built by joining
 * header-delimited sections for app info, stack trace, device details and firmware, each produced
 * by its own helper. The Context given at construction is used both for the file log and for
 * starting the activity.
 */
package com.obtetra.acc_mobile.exception;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtetra.acc_mobile.activities.ErrorActivity;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LINE_SEPARATOR = "\n";
    private static final String LINE_DIVIDER = "*******";
    private final Context m_context;

    public ExceptionHandler(Context context) {
        m_context = context;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The report is built once and reused for both the file log and the intent extra, so both
        // hold the same text.
        String errorLog = generateErrorReport(throwable);
        LogUtils.logToFile(m_context, "Crash logs", errorLog);
        handleException(errorLog);
    }

    private void handleException(String errorLog) {
        Intent crashReportIntent = new Intent(m_context, ErrorActivity.class);
        // The report is passed to ErrorActivity under the extra key "errorLog".
        crashReportIntent.putExtra("errorLog", errorLog);
        m_context.startActivity(crashReportIntent);

        // Killing currently running application
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private String generateErrorReport(Throwable throwable) {
        String stackTraceInformation = constructStackTrace(throwable);
        String appInformation = constructAppInfo();
        String deviceInformation = constructDeviceInfo();
        String firmwareInformation = constructFirmwareInfo();

        // Section order is fixed: app info, stack trace, device, firmware. Each section is
        // preceded by a header, and an end header closes the report.
        String errorReport = constructHeader("BEGIN CRASH REPORT");
        errorReport += appInformation;
        errorReport += constructHeader("STACKTRACE: ");
        errorReport += stackTraceInformation;
        errorReport += constructHeader("DEVICE INFORMATION");
        errorReport += deviceInformation;
        errorReport += constructHeader("FIRMWARE");
        errorReport += firmwareInformation;
        errorReport += constructHeader("END OF CURRENT REPORT");
        return errorReport;
    }

    private String constructStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // Gather Stacktrace information
        throwable.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();

        Throwable cause = throwable.getCause();

        if (cause != null) {
            // Walks the cause chain one link per pass and stops when getCause returns null. Each
            // link adds a "CAUSE OF ERROR" header to the text.
            while (cause != null) {
                cause.printStackTrace(printWriter);
                stackTrace += constructHeader("CAUSE OF ERROR");
                stackTrace += stringWriter.toString();

                cause = cause.getCause();
            }
        }

        return stackTrace;
    }

    private String constructAppInfo() {
        // Date.toString formats the time in the device's default time zone.
        String appInfo = "Report Collected on: " + new Date().toString() + LINE_SEPARATOR;
        appInfo += "ACCMobile Version: 3.26.4" + LINE_SEPARATOR;
        appInfo += "Build Type: RELEASE" + LINE_SEPARATOR;

        return appInfo;
    }

    private String constructDeviceInfo() {
        String deviceInfo = "Brand: " + Build.BRAND + LINE_SEPARATOR;
        deviceInfo += "Manufacture: " + Build.MANUFACTURER + LINE_SEPARATOR;
        deviceInfo += "Model: " + Build.MODEL + LINE_SEPARATOR;
        deviceInfo += "Device: " + Build.DEVICE + LINE_SEPARATOR;
        deviceInfo += "ID: " + Build.ID + LINE_SEPARATOR;
        deviceInfo += "Host: " + Build.PRODUCT + LINE_SEPARATOR;

        // Memory figures come from Util and are inserted as returned, with no unit added here.
        deviceInfo += "Total Internal Memory: " + Util.getTotalMemorySize() + LINE_SEPARATOR;
        deviceInfo += "Remaining Memory: " + Util.getRemainingMemorySize() + LINE_SEPARATOR;

        return deviceInfo;
    }

    private String constructFirmwareInfo() {
        String firmwareInfo = "SDK: " + Build.VERSION.SDK_INT + LINE_SEPARATOR;
        firmwareInfo += "Release: " + Build.VERSION.RELEASE + LINE_SEPARATOR;
        firmwareInfo += "Incremental: " + Build.VERSION.INCREMENTAL + LINE_SEPARATOR;
        firmwareInfo += "Product: " + Build.PRODUCT + LINE_SEPARATOR;

        return firmwareInfo;
    }

    private String constructHeader(String header) {
        // For example, "FIRMWARE" becomes a newline, "******* FIRMWARE *******" and another
        // newline, so each section starts on its own line.
        return LINE_SEPARATOR + LINE_DIVIDER + " " + header + " " + LINE_DIVIDER + LINE_SEPARATOR;
    }

}
