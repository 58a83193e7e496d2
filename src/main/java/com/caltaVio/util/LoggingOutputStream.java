package com.caltaVio.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * OutputStream that sends each line written to it to a log4j logger at a fixed level; Logger puts
 * one under System.err, so every printStackTrace ends up in the log file line by line.
 */
public class LoggingOutputStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	
	/**
	 * True while a line is being logged; output written meanwhile (log4j reports its own troubles
	 * on System.err) is dropped so it cannot loop back into the logger.
	 */
	private boolean logging = false;
	private boolean closed = false;

	/**
	 * A null level logs at the logger's effective level.
	 */
	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (closed || logging)
			return;
		// A line ends at '\n'; a '\r' before it is dropped when the line is logged.
		if (b == '\n')
			logLine();
		else
			line.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		// Byte by byte, so a '\n' anywhere in the range ends a line and the rest starts the next
		// one.
		for (int i = off; i < off + len; i++)
			write(b[i]);
	}

	/**
	 * Logs the text written since the last line end, if any, as a line of its own.
	 */
	@Override
	public synchronized void flush() {
		if (!logging)
			logLine();
	}

	@Override
	public synchronized void close() {
		flush();
		// Set after flush, so the last unfinished line is still logged; later writes are dropped.
		closed = true;
	}

	private void logLine() {
		// Decoded with the platform charset, the one a PrintStream over this stream encodes with.
		String message = line.toString();
		// Emptied before the logger is called, so the next line starts fresh even if logging
		// throws.
		line.reset();
		if (message.endsWith("\r"))
			message = message.substring(0, message.length() - 1);
		// Blank lines carry nothing worth logging.
		if (message.length() == 0)
			return;
		// The methods are synchronized, so only the logging thread itself can reach write while
		// this is true, and what it writes then is dropped.
		logging = true;
		try {
			logger.log(level != null ? level : logger.getEffectiveLevel(), message);
		} catch (Throwable e) {
			// nowhere left to report it
		} finally {
			logging = false;
		}
	}
}
