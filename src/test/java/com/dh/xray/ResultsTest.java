/*
 * Writes results, creates and updates test executions and attaches reports through the Xray
 * helpers and the qa programs, then reads the JiraStub's test runs and issue fields back to check
 * them.
 */
package com.dh.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dh.LogCapture;
import com.dh.StandInTest;
import com.dh.qa.AttachHtmlReportToJiraIssue;
import com.dh.qa.WriteResultsToXray;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ResultsTest extends StandInTest {

	private static final String REPORT = "src/test/resources/cucumber-report.json";

	/**
	 * Reads one test run, chosen by execution key and test key, through the same filter call the
	 * code uses.
	 */
	private static JsonNode run(String exec, String test) {
		return Xray.getIssuesWithFilter("rest/raven/1.0/api/testrun/?testExecIssueKey=" + exec + "&testIssueKey=" + test);
	}

	private static JsonNode fields(String key) {
		return Xray.getIssuesWithFilter("rest/api/2/issue/" + key).get("fields");
	}

	@Test
	public void writeResultsProgramFailsTheTestInTheExecution() throws Exception {
		WriteResultsToXray.main(new String[0]);

		JsonNode run = run("TA-300", "TA-115");
		assertEquals("FAIL", run.get("status").asText());
		// Start and finish are compared as text, which orders them by time only while both share
		// one fixed-width format.
		assertTrue(run.get("start").asText().compareTo(run.get("finish").asText()) < 0);

		LogCapture log = LogCapture.start();
		Xray.getResultsForSingleTest("TA-115", "TA-300");
		// getResultsForSingleTest reports through the log, so the run is checked in the captured
		// text.
		assertTrue(log.toString().contains("\"testKey\":\"TA-115\",\"status\":\"FAIL\""));
	}

	@Test
	public void nothingIsSentWhenSavingIsDisabled() throws IOException {
		System.setProperty("save_results_to_xray", "no");
		Xray.writeResultsForSingleTest("TA-300", "TA-115", "PASS", "2026-12-01T10:00:00Z", "2026-12-01T10:01:00Z");
		File report = tmp.newFolder("html", "report");
		Xray.attachFileToJiraIssue(report.getPath(), "TA-300");

		assertEquals("TODO", run("TA-300", "TA-115").get("status").asText());
		assertEquals(0, fields("TA-300").get("attachment").size());
	}

	@Test
	public void failOfABlockedTestIsSentAsBlocked() {
		Xray.changeTicketStatus("TA-115", "31");
		assertEquals("BLOCKED", Xray.getTestStatus("TA-115"));

		// writeResultsForSingleTest1 sends FAIL of a blocked test as BLOCKED, while FAIL and PASS
		// of other tests go through unchanged.
		Xray.writeResultsForSingleTest1("TA-300", "TA-115", "FAIL", "2026-12-01T10:00:00Z", "2026-12-01T10:01:00Z");
		Xray.writeResultsForSingleTest1("TA-300", "TA-111", "FAIL", "2026-12-01T10:00:00Z", "2026-12-01T10:01:00Z");
		Xray.writeResultsForSingleTest1("TA-300", "TA-112", "PASS", "2026-12-01T10:00:00Z", "2026-12-01T10:01:00Z");

		assertEquals("BLOCKED", run("TA-300", "TA-115").get("status").asText());
		assertEquals("FAIL", run("TA-300", "TA-111").get("status").asText());
		assertEquals("PASS", run("TA-300", "TA-112").get("status").asText());
	}

	@Test
	public void testExecutionIsCreatedOrReused() {
		// Without create_new_test_execution the existing TA-300 is reused; with yes each call
		// creates the next key, 301, 302, then 303.
		assertEquals("TA-300", TestExecution.getTestExecution().getTestExecutionKey());

		System.setProperty("create_new_test_execution", "yes");
		assertEquals("TA-301", TestExecution.getTestExecution().getTestExecutionKey());
		assertEquals("TA-302", TestExecution.getTestExecution("UAT").getTestExecutionKey());
		// Non-ASCII text and quotes in summary and description come back unchanged, and the team
		// QA is stored as the option QA Team.
		assertEquals("TA-303", TestExecution.getTestExecution("Nightly Ночной", "Run of \"main\"", "QA").getTestExecutionKey());

		JsonNode fields = fields("TA-303");
		assertEquals("Xray Test Execution", fields.get("issuetype").get("name").asText());
		assertEquals("Nightly Ночной", fields.get("summary").asText());
		assertEquals("Run of \"main\"", fields.get("description").asText());
		assertEquals("QA Team", fields.get("customfield_13731").get("value").asText());
		// The environment passed to getTestExecution ends up in the test environments field.
		assertEquals("UAT", TestExecution.getCustomFieldValue("TA-302", XRAY_CONFIG.TEST_EXECUTION_CUSTOM_FIELD_TEST_ENVIRONMENTS));

		// Jira refuses an unknown project, with no key in its answer.
		System.setProperty("xray_project_key", "NOPE");
		// With no key in the answer the execution key is the empty string, not null.
		assertEquals("", TestExecution.getTestExecution().getTestExecutionKey());
	}

	@Test
	public void executionFieldsAreReadAndChanged() {
		assertEquals("Staging", TestExecution.getCustomFieldValue("TA-300", "Test Environments"));
		assertEquals("Backend", TestExecution.getComponentFieldValue("TA-300", "Component/s"));
		// getCustomFieldId maps the field name Test Plan to the id the plan is later stored under.
		assertEquals("customfield_21009", TestExecution.getCustomFieldId("Test Plan"));
		// An empty JSON list and JSON null both give the empty string.
		assertEquals("", TestExecution.getTextFromJsonListValue("[]"));
		assertEquals("", TestExecution.getTextFromJsonListValue("null"));

		Xray.updateTestExecution("TA-300", "description", "Rerun after the fix");
		assertEquals("Rerun after the fix", fields("TA-300").get("description").asText());

		System.setProperty("create_new_test_execution", "yes");
		String exec = TestExecution.getExecKey("Plan run", "For the plan", "QA");
		TestExecution.addTestPlanToTestExecution("TA-200", exec);
		assertEquals("[\"TA-200\"]", fields(exec).get("customfield_21009").toString());
	}

	@Test
	public void cucumberReportBecomesANewExecution() {
		// Even without create_new_test_execution set, the upload makes a new execution, TA-301, in
		// project TA.
		Xray.uploadCucumberResultsToJIRA(REPORT);

		assertEquals("FAIL", run("TA-301", "TA-115").get("status").asText());
		assertEquals("PASS", run("TA-301", "TA-111").get("status").asText());
		assertEquals("TA", fields("TA-301").get("project").get("key").asText());
	}

	@Test
	public void reportUploadWithInfoFileReturnsTheNewExecution() throws IOException {
		System.setProperty("create_new_test_execution", "yes");
		String folder = tmp.getRoot().getPath() + "/";

		// The plan key, the report and the folder give a new execution linked to the plan, and the
		// info file named after the plan is written in that folder.
		String exec = Xray.uploadResults2NewTstExec("TA-200", REPORT, folder, "Nightly \"main\" results", "From the pipeline\nof main");

		assertEquals("TA-301", exec);
		assertTrue(new File(folder + "TA-200_info.json").exists());
		JsonNode fields = fields(exec);
		assertEquals("Nightly \"main\" results", fields.get("summary").asText());
		assertEquals("[\"TA-200\"]", fields.get("customfield_21009").toString());
		assertEquals("FAIL", run(exec, "TA-115").get("status").asText());

		// A missing report or create_new_test_execution set to no both give the empty string.
		assertEquals("", Xray.uploadResults2NewTstExec("TA-200", "no/such/report.json", folder, "Missing", "Missing"));
		System.setProperty("create_new_test_execution", "no");
		assertEquals("", Xray.uploadResults2NewTstExec("TA-200", REPORT, folder, "Disabled", "Disabled"));
		// Only TA-300 and the TA-301 made above: neither refused upload created an execution.
		assertEquals(2, Xray.getIssuesWithFilter("rest/api/2/search?jql=project%20=%20TA%20AND%20issuetype%20=%20'Xray%20Test%20Execution'").get("total").asInt());
	}

	@Test
	public void htmlReportIsAttachedAndTheOldestRemoved() throws IOException {
		File reports = tmp.newFolder("html");
		FileUtils.write(new File(reports, "BNP_Thu_Dec_12_15_39_23_CET_2019/index.html"), "<html></html>", "UTF-8");
		System.setProperty("path_report_html", reports.getPath());

		// Each run zips the report folder and attaches the zip, and the second run removes the
		// first attachment, so one remains with a new id.
		AttachHtmlReportToJiraIssue.main(new String[0]);
		JsonNode first = fields("TA-300").get("attachment");
		AttachHtmlReportToJiraIssue.main(new String[0]);
		JsonNode second = fields("TA-300").get("attachment");

		assertEquals(1, first.size());
		assertEquals(1, second.size());
		assertNotEquals(first.get(0).get("id"), second.get(0).get("id"));
		assertTrue(second.get(0).get("filename").asText().endsWith("BNP_Thu_Dec_12_15_39_23_CET_2019.zip"));

		// With false as last argument the earlier attachment is kept, so two are found.
		Xray.attachFileToJiraIssue(reports.getPath() + "/BNP_Thu_Dec_12_15_39_23_CET_2019", "TA-300", false);
		assertEquals(2, fields("TA-300").get("attachment").size());
	}
}
