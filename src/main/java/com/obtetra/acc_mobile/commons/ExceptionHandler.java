/*
 * Turns an uncaught throwable into a plain-text crash report, writes it to the crash log file,
 * then opens ErrorActivity with the report and kills the process. uncaughtException builds the
 * report from four sections, each preceded by a starred header: app info, the stack trace, device
 * details and firmware details. Logging runs before the activity launch because the process is
 * killed right after, so nothing later in the handler would run.
 */
package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtetra.acc_mobile.activities.ErrorActivity;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Custom Exception Handler
 */

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static String LINE_SEPARATOR = "\n";
    private final static String LINE_DIVIDER = "*******";

    /**
     * Context used both to write the log file and to start ErrorActivity.
     */
    private final Context m_context;

    public ExceptionHandler(Context context) {
        m_context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String report = generateErrorReport(e);

        // Log Crash Errors
        LogUtils.logToFile(m_context, "Crash logs", report);

        handleException(report);
    }

    private void handleException(String error) {
        // The full report reaches ErrorActivity as the "errorLog" string extra.
        Intent intent = new Intent(m_context, ErrorActivity.class);
        intent.putExtra("errorLog", error);
        m_context.startActivity(intent);

        //Kill the current process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private String generateErrorReport(Throwable e) {
        String body = constructStackTrace(e);
        String app_info = constructAppInfo();
        String device_info = constructDeviceInfo();
        String firmware_info = constructFirmwareInfo();

        StringBuilder report = new StringBuilder();
        // Sections are appended in a fixed order, and each header wraps its title in newlines and
        // stars, for example "\n******* FIRMWARE *******\n".
        report.append(constructHeader("BEGIN CRASH REPORT"))
                .append(app_info)
                .append(constructHeader("STACKTRACE: "))
                .append(body)
                .append(constructHeader("DEVICE INFORMATION"))
                .append(device_info)
                .append(constructHeader("FIRMWARE"))
                .append(firmware_info)
                .append(constructHeader("END OF CURRENT REPORT"));

        return report.toString();
    }

    private String constructStackTrace(Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace already writes the whole "Caused by" chain into result, so stackTrace
        // starts with every cause.
        e.printStackTrace(printWriter);
        String stackTrace = result.toString();

        // Append the stack trace of every cause in the chain
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            // The writer keeps one shared buffer, so result.toString() here returns every trace
            // printed so far, not only this cause's.
            stackTrace += constructHeader("CAUSE OF ERROR");
            stackTrace += result.toString();
            cause = cause.getCause();
        }

        return stackTrace;
    }

    private String constructAppInfo() {
        String report = "";
        // The timestamp comes from Date.toString in the device's default time zone, and the
        // version and build type are fixed strings.
        report += "Report Collected on: " + (new Date().toString()) + LINE_SEPARATOR;
        report += "ACCMobile Version: 3.26.4" + LINE_SEPARATOR;
        report += "Build Type: RELEASE" + LINE_SEPARATOR;
        return report;
    }

    private String constructDeviceInfo() {
        String report = "";
        report += "Brand: " + Build.BRAND + LINE_SEPARATOR;
        report += "Manufacture: " + Build.MANUFACTURER + LINE_SEPARATOR;
        report += "Model: " + Build.MODEL + LINE_SEPARATOR;
        report += "Device: " + Build.DEVICE + LINE_SEPARATOR;
        report += "ID: " + Build.ID + LINE_SEPARATOR;
        // Labelled Host but holds Build.PRODUCT, the same value printed as Product in the firmware
        // section.
        report += "Host: " + Build.PRODUCT + LINE_SEPARATOR;
        report += "Total Internal Memory: " + Util.getTotalMemorySize() + LINE_SEPARATOR;
        report += "Remaining Memory: " + Util.getRemainingMemorySize() + LINE_SEPARATOR;
        return report;
    }

    private String constructFirmwareInfo() {
        String report = "";
        report += "SDK: " + Build.VERSION.SDK_INT + LINE_SEPARATOR;
        report += "Release: " + Build.VERSION.RELEASE + LINE_SEPARATOR;
        report += "Incremental: " + Build.VERSION.INCREMENTAL + LINE_SEPARATOR;
        report += "Product: " + Build.PRODUCT + LINE_SEPARATOR;
        return report;
    }

    private String constructHeader(final String headerTitle) {
        return LINE_SEPARATOR + LINE_DIVIDER + " " + headerTitle + " " + LINE_DIVIDER + LINE_SEPARATOR;
    }
}
