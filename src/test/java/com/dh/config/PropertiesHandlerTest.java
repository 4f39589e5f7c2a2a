/*
 * Checks how a property is looked up: a non-empty system property first, then the config file,
 * null when neither has the key, and an error when the file is absent.
 */
package com.dh.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both resets are needed because the property and the config path are process-wide and would
	 * otherwise leak into later tests.
	 */
	@After
	public void clear() {
		System.clearProperty("xray_project_key");
		PropertiesHandler.setConfigPath(Constants.PATH_CONFIG);
	}

	@Test
	public void systemPropertyWinsAndAnEmptyOneFallsThroughToTheFile() {
		assertEquals("TA", PropertiesHandler.getXrayProjectKey());
		System.setProperty("xray_project_key", "QA");
		assertEquals("QA", PropertiesHandler.getXrayProjectKey());
		System.setProperty("xray_project_key", "");
		assertEquals("TA", PropertiesHandler.getXrayProjectKey());
	}

	@Test
	public void keyInNeitherGivesNull() throws IOException {
		File config = tmp.newFile("config.properties");
		Files.write(config.toPath(), "logger=no\n".getBytes());
		PropertiesHandler.setConfigPath(config.getPath());
		assertNull(PropertiesHandler.getXrayProjectKey());
	}

	@Test(expected = IllegalStateException.class)
	public void missingFileIsReportedAtTheLookup() {
		// setConfigPath accepts the missing file; the exception comes on the lookup.
		PropertiesHandler.setConfigPath(new File(tmp.getRoot(), "missing.properties").getPath());
		PropertiesHandler.getXrayProjectKey();
	}
}
