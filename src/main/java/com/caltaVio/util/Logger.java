/*
 * Sets up log4j file logging in a folder named after the application on external storage. Log
 * files there are pruned to under 5,000,000 bytes, oldest first, before daily-rolling appenders
 * open logs.txt for debug output and err.txt for errors. System.err is then routed into the error
 * logger. debug writes only after setup has succeeded.
 */
package com.caltaVio.util;

import android.os.Environment;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class Logger {

	/**
	 * This stays null if initAndConfigure fails, which makes debug a silent no-op.
	 */
	private static org.apache.log4j.Logger log4j;
	private static final boolean DEBUG = false;

	public static void initAndConfigure(String applicationName) {
		try {
			File folder = getLogDir(applicationName);
			// Pruning happens before the appenders open this run's files, so those files are not
			// removed.
			handleTotalSize(folder.listFiles());
			log4j = org.apache.log4j.Logger.getLogger(Logger.class);
			log4j.setLevel(Level.ALL);
			DailyRollingFileAppender fa  = new DailyRollingFileAppender();
			fa.setFile(folder.getAbsolutePath() + File.separator + "logs" + ".txt");
			fa.setLayout(new PatternLayout("%d{HH:mm:ss,SSS}-%t-%x-%-5p-%-10c: %m%n"));
			fa.setThreshold(Level.ALL);
			fa.setAppend(true);
			fa.activateOptions();
			log4j.addAppender(fa);

			// A separate named logger writes err.txt with the same layout and receives the
			// redirected System.err.
			org.apache.log4j.Logger errorLog = org.apache.log4j.Logger.getLogger("ErrorLogger");
			errorLog.setLevel(Level.ALL);
			DailyRollingFileAppender fa2  = new DailyRollingFileAppender();
			fa2.setFile(folder.getAbsolutePath() + File.separator + "err" + ".txt");
			fa2.setLayout(new PatternLayout("%d{HH:mm:ss,SSS}-%t-%x-%-5p-%-10c: %m%n"));
			fa2.setThreshold(Level.ALL);
			fa2.setAppend(true);
			fa2.activateOptions();
			errorLog.addAppender(fa2);
			// Redirects System.err into the err file, which then also captures every
			// printStackTrace.
			PrintStream errorFile = new PrintStream( new LoggingOutputStream(errorLog, errorLog.getLevel()));
			System.setErr(errorFile);
		} catch (Throwable e) {
		}
	}

	public static final void debug(Object message){
		try {
			if(log4j != null)
				log4j.debug(message);
		} catch (Throwable e) {
		}
	}

	/**
	 * mkdir creates only the last folder, and its result is ignored.
	 */
	public static File getLogDir(String applicationName) {
		File file = new File(Environment.getExternalStorageDirectory(),applicationName);
		if (!file.exists()) {
			file.mkdir();
		}
		return file;
	}

	// Sorts newest first and deletes the oldest files until the total is under the limit
	public static LinkedList<File> handleTotalSize(File[] files) { 
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				// Sorts by last-modified time in descending order, so the oldest file ends up
				// last.
				return f1.lastModified() > f2.lastModified()? -1 : (f1.lastModified() < f2.lastModified())? 1 : 0 ;
			}
		});
		LinkedList<File> keptFiles = new LinkedList<File>();
		for (File file : files) {
			keptFiles.add(file);
		}
		boolean stopHandle = false;
		// Drops the last file until the total is below the limit: for 3,000,000, 2,000,000 and
		// 1,000,000 bytes (newest first), removing the oldest leaves 5,000,000, which is not
		// below, so the 2,000,000 one goes too; an empty list sums to 0 and stops at once.
		while (!stopHandle) {
			stopHandle = checkfilesSize(5000000, keptFiles);
			if (!stopHandle) {
				File deletedFile= keptFiles.remove(keptFiles.size() - 1);
				deletedFile.delete();
			}
		}
		return keptFiles;
	}

	/**
	 * Returns true only when the summed lengths are strictly below maxSize.
	 */
	private static boolean checkfilesSize(long maxSize ,LinkedList<File> fileList) {
		long length=0;
		for (File f : fileList) {
			length += f.length();
		}
		return length < maxSize;
	}

}
