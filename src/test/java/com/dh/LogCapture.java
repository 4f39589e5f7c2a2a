package com.dh;

import com.dh.utils.LogXray;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Collects what LogXray logs, one message a line, for the jobs that only report through the log.
 */
public class LogCapture extends AppenderSkeleton {

	private final StringBuilder lines = new StringBuilder();

	/**
	 * Each call adds another appender to the LogXray logger, and it is never removed. Only
	 * messages logged after the call are caught.
	 */
	public static LogCapture start() {
		LogCapture capture = new LogCapture();
		Logger.getLogger(LogXray.class.getName()).addAppender(capture);
		return capture;
	}

	@Override
	protected void append(LoggingEvent event) {
		// The rendered message carries no layout, level or time, so the tests can match exact text
		// followed by "\n".
		lines.append(event.getRenderedMessage()).append('\n');
	}

	@Override
	public String toString() {
		return lines.toString();
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
