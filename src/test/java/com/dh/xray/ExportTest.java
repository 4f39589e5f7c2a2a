/*
 * Runs each export type of ExportTests and the direct Xray export methods against the JiraStub
 * data and checks which feature and test data files appear, their names and their content.
 */
package com.dh.xray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.LogCapture;
import com.dh.StandInTest;
import com.dh.qa.ExportTests;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ExportTest extends StandInTest {

	/**
	 * ExportTests.export picks its export from the xray_export_type property, which each test sets
	 * through this helper.
	 */
	private void export(String type) {
		System.setProperty("xray_export_type", type);
		ExportTests.export();
	}

	/**
	 * Story exports run as the Story_as_Feature type, with story_as_feature_export_issue_type
	 * choosing where the stories come from.
	 */
	private void exportStories(String storyType) {
		System.setProperty("story_as_feature_export_issue_type", storyType);
		export("Story_as_Feature");
	}

	@Test
	public void testPlanExportReplacesTheProjectFilesAndSavesAttachments() throws IOException {
		// The old ta_ file is removed by the export while the file of another name is left in
		// place.
		FileUtils.write(new File(features, "ta_999_old.feature"), "old", "UTF-8");
		FileUtils.write(new File(features, "other.feature"), "kept", "UTF-8");

		export("TestPlan");

		// Each name is key and title lower-cased and joined by underscores, so TA-111 Login with
		// valid credentials gives ta_111_login_with_valid_credentials.
		assertArrayEquals(new String[] { "other.feature", "ta_111_login_with_valid_credentials.feature",
				"ta_112_reset_password_by_email.feature", "ta_115_login_with_a_wrong_password.feature" }, featureFiles());
		String feature = read(new File(features, "ta_111_login_with_valid_credentials.feature"));
		assertTrue(feature.contains("Feature: TA-111|  Login with valid credentials"));
		assertTrue(feature.contains("Given the application is running"));
		// The test's attachment is saved as a CSV in the testdata folder under the feature file's
		// name.
		assertEquals("user,email\nalice,alice@example.org\n", read(new File(testData, "ta_112_reset_password_by_email.csv")));
	}

	@Test
	public void testKeyExportWritesThatTest() throws IOException {
		System.setProperty("testID", "TA-115");
		export("TestKey");

		assertArrayEquals(new String[] { "ta_115_login_with_a_wrong_password.feature" }, featureFiles());
		assertTrue(read(new File(features, featureFiles()[0])).contains("Then an error is shown"));
	}

	@Test
	public void testExecutionExportTakesOnlyTheRunStatus() {
		// Only the runs with status FAIL in the execution are exported, here three tests.
		System.setProperty("test_run_status", "FAIL");
		export("TestExecution");

		assertArrayEquals(new String[] { "ta_112_reset_password_by_email.feature", "ta_113_audit_log_lists_logins.feature",
				"ta_116_reset_link_expires.feature" }, featureFiles());
	}

	@Test
	public void featureBundleZipGivesItsFirstFeature() throws IOException {
		System.setProperty("testID", "TA-200");
		export("TestKey");

		// The first feature of the bundle is written under TA-200's name, tagged with TA-111 and
		// titled with both, and the zip itself is not left in the folder.
		assertArrayEquals(new String[] { "ta_200_regression_plan.feature" }, featureFiles());
		String feature = read(new File(features, featureFiles()[0]));
		assertTrue(feature.startsWith("@TA-111\nFeature: TA-200 Regression plan Login with valid credentials"));
		assertTrue(!new File(features, "FeatureBundle.zip").exists());
	}

	@Test
	public void unknownExportTypeExportsNothing() {
		LogCapture log = LogCapture.start();
		export("Everything");

		assertEquals(0, featureFiles().length);
		assertTrue(log.toString().contains("Unexpected export type: Everything"));
	}

	@Test
	public void storiesOfTheTestPlan() throws IOException {
		exportStories("test_plan");

		// TA-101 is NOTRUN in the plan and TA-102 NOK.
		assertArrayEquals(new String[] { "ta_101_user_can_log_in.feature", "ta_102_user_can_reset_the_password.feature" }, featureFiles());
		String feature = read(new File(features, "ta_101_user_can_log_in.feature"));
		assertTrue(feature.contains("Feature: TA-101|  User can log in"));
		// All tests of a story go into its one file, each as a scenario.
		assertTrue(feature.contains("Scenario: Login with valid credentials") && feature.contains("Scenario: Login with a wrong password"));
	}

	@Test
	public void storiesOfTheFailedTestsOfTheExecutionOnceEach() throws IOException {
		LogCapture log = LogCapture.start();
		System.setProperty("test_run_status", "FAIL");
		exportStories("test_execution");

		assertArrayEquals(new String[] { "ta_102_user_can_reset_the_password.feature", "ta_104_admin_sees_the_audit_log.feature" }, featureFiles());
		String feature = read(new File(features, "ta_102_user_can_reset_the_password.feature"));
		// The file starts with the execution tag and then the story tag, and each failed test's
		// scenario carries its key with the @test-exec and @regression tags.
		assertTrue(feature.startsWith("@TA-300\n@TA-102\n"));
		assertTrue(feature.contains("@TA-112 @test-exec @regression") && feature.contains("@TA-116 @test-exec @regression"));
		// TA-112 and TA-116 both test TA-102: it is exported once.
		assertEquals(2, log.toString().split("Exporting is starting for story key", -1).length - 1);
		// The shared static tcsList is expected empty after the export.
		assertEquals(0, Xray.tcsList.size());
	}

	@Test
	public void listedUserStories() {
		exportStories("user_story");

		assertArrayEquals(new String[] { "ta_101_user_can_log_in.feature", "ta_102_user_can_reset_the_password.feature" }, featureFiles());
	}

	@Test
	public void storiesOfTheProjectWithTheLabel() {
		exportStories("label");

		// The label export reaches TA-103 too, which the other story exports leave out.
		assertArrayEquals(new String[] { "ta_101_user_can_log_in.feature", "ta_102_user_can_reset_the_password.feature",
				"ta_103_user_can_log_out.feature" }, featureFiles());
	}

	@Test
	public void oneStoryById() throws IOException {
		System.setProperty("testID", "TA-102");
		Xray.exportXrayIssueWithStoryID();

		// A single story exported by id gives a file name without the key prefix.
		assertArrayEquals(new String[] { "user_can_reset_the_password.feature" }, featureFiles());
		assertTrue(read(new File(features, featureFiles()[0])).contains("Scenario: Reset link expires"));
	}

	@Test
	public void testListExportTagsTheTestPlans() throws IOException {
		System.setProperty("testID", "TA-111");
		Xray.exportXrayIssueWithTestID();

		assertArrayEquals(new String[] { "ta_111__login_with_valid_credentials.feature" }, featureFiles());
		// The file is tagged with the plan the test belongs to, uses CRLF line ends and puts a
		// colon after the key.
		assertTrue(read(new File(features, featureFiles()[0])).startsWith("@TA-200 \r\nFeature: TA-111:Login with valid credentials\r\n\r\nGiven"));
	}

	@Test
	public void testsWithAutomationFeasibilityYesAndTheirCount() {
		Xray.exportAllXrayIssuesWithAutomationFeasibilityYes();

		assertArrayEquals(new String[] { "ta_111__login_with_valid_credentials.feature", "ta_112__reset_password_by_email.feature",
				"ta_115__login_with_a_wrong_password.feature" }, featureFiles());
		// The count comes back as a string and matches the three files written.
		assertEquals("3", Xray.getTotalNumberOfCucumberTestsWithAotomationFeasibility());
	}
}
