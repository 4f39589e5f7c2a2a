/*
 * Base class for the tests that need a running JiraStub; subclasses read the features and testData
 * folders it creates and compare their sorted listings.
 */
package com.dh;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import jira.JiraStub;

/**
 * Starts the Jira/Xray stand-in with its data file for each test, points jira_host and the output
 * folders at it and at a temporary folder, and restores the system properties afterwards.
 */
public abstract class StandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected JiraStub jira;
	protected File features;
	protected File testData;
	private Properties saved;

	@Before
	public void startJira() throws IOException {
		// The copy is cloned before any property is set, so restoring it at the end undoes every
		// change each test makes.
		saved = (Properties) System.getProperties().clone();
		// Port 0 is passed and the real port is read back from jira.port() for the jira_host URL.
		jira = JiraStub.start(0, "stubs/jira/data.json");
		System.setProperty("jira_host", "http://localhost:" + jira.port() + "/");
		features = tmp.newFolder("featurefiles");
		testData = tmp.newFolder("testdata");
		System.setProperty("path_featurefiles", features.getPath());
		System.setProperty("path_tesedata_files", testData.getPath());
		System.setProperty("path_report_zip", tmp.newFolder("zip").getPath());
		System.setProperty("path_report_json", tmp.newFolder("json").getPath() + "/");
		System.setProperty("path_logfiles", tmp.newFolder("logs").getPath());
	}

	@After
	public void stopJira() {
		jira.stop();
		System.setProperties(saved);
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * File.list gives names in no fixed order, so they are sorted for array comparisons.
	 */
	protected String[] featureFiles() {
		String[] names = features.list();
		Arrays.sort(names);
		return names;
	}
}
