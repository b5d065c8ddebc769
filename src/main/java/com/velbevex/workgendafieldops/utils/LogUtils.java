/*
 * Configures logback in code: it resets the logger context, then sends every root-logger event
 * both to a rolling file under external storage and to logcat, with one shared pattern. The log
 * directory is created on demand, and if it cannot be created, no appender is set up.
 */
package com.velbevex.workgendafieldops.utils;

import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtils.class);

    public static File getLogDir() {
        File dir = new File(new File(Environment.getExternalStorageDirectory().toString(), "Workgenda-FieldOps"), "Logs");
        // mkdirs returns false when the directory already exists, so isDirectory is checked as
        // well; null means neither holds.
        if (dir.mkdirs() || dir.isDirectory()) {
            return dir;
        }
        return null;
    }

    private static File getLogFile() {
        return getLogDir() != null ? new File(getLogDir(), "log.txt") : null;
    }

    private static File[] getOldLogFiles(int levels) {
        final String format = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, -levels);
        final String fileName = "log-" + simpleDateFormat.format(now.getTime());
        return getLogDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(fileName);
            }
        });
    }

    public static void configureLogbackDirectly(boolean debug) {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops appenders and levels from any earlier configuration, so calling this again
        // replaces them rather than adding more.
        lc.reset();
        File logDirectory = LogUtils.getLogDir();
        if (logDirectory == null) {
            Log.e("WorkgendaFieldOpsApp", "Cannot create log directory");
            // Returns after reset without attaching any appender, so this app's SLF4J events reach
            // neither a file nor logcat until a later call succeeds.
            return;
        }

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setAppend(true);
        appender.setContext(lc);
        appender.setFile(getLogFile().getAbsolutePath());

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        // %d defaults to a daily date pattern and %i numbers the parts within a day, giving files
        // like log-<day>.0.txt and log-<day>.1.txt; maxHistory 7 keeps seven days of them.
        rollingPolicy.setFileNamePattern(logDirectory.getAbsolutePath() + "/log-%d.%i.txt");
        rollingPolicy.setMaxHistory(7);
        SizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new SizeAndTimeBasedFNATP<>();
        triggeringPolicy.setMaxFileSize("5MB");
        // Files also roll when the active file passes 5MB, not only when the day changes.
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
        // The policy learns the active file from its parent appender and must be started before
        // the appender that uses it.
        rollingPolicy.setParent(appender);
        rollingPolicy.setContext(lc);
        rollingPolicy.start();
        appender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{yyyy.MM.dd HH:mm:ss} %c - %m%n");
        encoder.setContext(lc);
        encoder.start();
        appender.setEncoder(encoder);
        appender.start();

        LogcatAppender logcatTL = new LogcatAppender();
        logcatTL.setContext(lc);
        // Reuses the started encoder, so file and logcat lines share one format.
        logcatTL.setEncoder(encoder);
        logcatTL.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Without debug, only ERROR events pass the root level, for both appenders.
        root.setLevel(debug ? Level.DEBUG : Level.ERROR);
        root.addAppender(appender);
        root.addAppender(logcatTL);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(lc);
    }
}
