/*
 * Sets up one log4j logger that writes to a file under the app's files folder, and wraps it in
 * static write and truncate calls. Initialize must run first; until it succeeds, each Write call
 * does nothing and the log path stays null. Writes and truncation are synchronized on the class,
 * so they don't interleave with each other.
 */
package com.daldalia.capi.utils;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CapiTrace {

    private static final String loggerName = "CAPI-Android";
    private static final String logFileName = "logs.log";
    private static final String logFolderName = "logs";
    private static String logPath;
    private static Boolean loggingIsEnabled = false;
    private static Logger logger;

    public static void Initialize(Context context)
    {
        if(loggingIsEnabled == false)
        {
            String folderName = context.getFilesDir() + File.separator + logFolderName;
            File directory = new File(folderName);

            // If the folder neither exists nor can be made, logging stays off and a later
            // Initialize call tries again.
            if(directory.isDirectory() || directory.mkdirs())
            {
                logPath = folderName + File.separator + logFileName;
                final LogConfigurator logConfigurator = new LogConfigurator();

                logConfigurator.setFileName(logPath);
                logConfigurator.setRootLevel(Level.DEBUG);
                logConfigurator.setLevel(loggerName, Level.DEBUG);
                logConfigurator.setUseFileAppender(true);
                logConfigurator.setFilePattern("%d [%p]\t%m%n");
                // With a backup count of zero, no older copy is kept when the file passes 5 MB.
                logConfigurator.setMaxFileSize(5L * 1024L * 1024L); // 5 MEGS
                logConfigurator.setMaxBackupSize(0);
                // Each entry is flushed at once, so anything that reads the file, such as the gzip
                // step of an upload, sees every line written so far.
                logConfigurator.setImmediateFlush(true);
                logConfigurator.setUseLogCatAppender(false);
                logConfigurator.configure();

                logger = Logger.getLogger(loggerName);
                loggingIsEnabled = true;
            }
        }
    }

    public static String getLogPath()
    {
        return logPath;
    }
    public synchronized static void TruncateLogFile() throws IOException {
        // The file is emptied in place rather than deleted, so the path stays the one the logger
        // writes to; rwd mode writes the change through to storage.
        try (RandomAccessFile raf = new RandomAccessFile(logPath, "rwd")) {
            raf.setLength(0);
        }
    }


    public synchronized static void WriteInfo(String message) {
        if(loggingIsEnabled) {
            logger.info(message);
        }
    }

    public synchronized static void WriteWarning(String message) {
        if(loggingIsEnabled) {
            logger.warn(message);
        }
    }

    public synchronized static void WriteError(String message) {
        if(loggingIsEnabled) {
            logger.error(message);
        }
    }

    public synchronized static void WriteError(Throwable t, String message) {
        if(loggingIsEnabled) {
            logger.error(message, t);
        }
    }
}
