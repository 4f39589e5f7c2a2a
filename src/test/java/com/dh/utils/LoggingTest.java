/*
 * Checks that the logger switch is read at each log call after setLogger has fixed the log folder
 * and the file name.
 */
package com.dh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.qa.CreateTestExecution;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loggerSwitchDecidesWhatGoesIntoTheLogFile() throws IOException {
		File logs = new File(tmp.getRoot(), "logs");
		System.setProperty("path_logfiles", logs.getPath());
		System.setProperty("logger", "no");
		CreateTestExecution.setLogger();
		// With logger set to no this line is dropped; switching to yes takes effect without
		// calling setLogger again.
		LogXray.info("not to be written");
		System.setProperty("logger", "yes");
		LogXray.info("written to the log");

		File[] files = logs.listFiles();
		assertEquals(1, files.length);
		// The file name holds the currenttime property, which the test reads after setLogger.
		assertTrue(files[0].getName().contains(System.getProperty("currenttime")));
		String log = new String(Files.readAllBytes(files[0].toPath()));
		assertTrue(log.contains("written to the log"));
		assertTrue(!log.contains("not to be written"));
	}
}
