package com.dh.qa;

/**
 * Runs the same log set-up as TestCoverage, so both programs name their log file the same way.
 */
public class CreateTestExecution {

	/**
	 * The same logging set-up as TestCoverage: the log folder and start time that the log file
	 * name is built from, and the logger switch report.
	 */
	public static void setLogger() {
		// setLogger fixes the log folder and start time once, and the log file name is built from
		// them.
		TestCoverage.setLogger();
	}
}
