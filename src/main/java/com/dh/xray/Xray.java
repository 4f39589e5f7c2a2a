/*
 * Moves Cucumber tests between a Jira server running the Xray plugin and the local file system,
 * and pushes run results and report archives back to Jira. exportCucumberTestsFromXray reads the
 * export mode from PropertiesHandler and dispatches to one export method. The export methods
 * implemented here first clear matching files from the feature folder through deleteExistingTests.
 * They then list issue keys through getIssuesWithFilter, fetch each key's feature text with an
 * Apache HttpClient GET, and write it to a .feature file. Where they download attachments, those
 * go into the test data folder under the same base name. The upload methods set the global
 * RestAssured.baseURI before posting. tcsList is static state that
 * exportUsingTestExecutionwithRunStatus fills and clears during one run.
 */
package com.dh.xray;

import com.dh.config.PropertiesHandler;
import com.dh.rest.RestHelper;
import com.dh.utils.FileTools;
import com.dh.utils.JsonHelper;
import com.dh.utils.LogXray;
import com.dh.utils.ZipUtils;
import com.fasterxml.jackson.databind.JsonNode;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller in the JVM shares the same two static fields and the
 * same global RestAssured settings that the upload methods change.
 */
public class Xray {	
	
	static boolean deleteExistingXrayTests = true;
	/**
	 * Filled by exportUsingTestExecutionwithRunStatus with every matching test key before its
	 * export loop, and cleared after that loop. If an exception leaves the method early, the keys
	 * stay in the list.
	 */
	static List<String> tcsList = new ArrayList<>();

	/**
	 * This method is to export Cucumber Feature files from Xray.
	 */
	public static void exportCucumberTestsFromXray() {
		// Only the exact, case-sensitive values "TestPlan", "TestKey", "TestExecution" and
		// "Story_as_Feature" export anything. Any other value only logs an error. A null export
		// type throws NullPointerException at the switch.
		String exportType = PropertiesHandler.getExportType();
		switch (exportType) {
			case "TestPlan":
				exportAllXrayIssuesWithTestPlan();
				break;
			case "TestKey":
				exportXrayTestWithTestKey();
				break;
			case "TestExecution":
				// For this mode the run status is matched exactly and case-sensitively against
				// each test's status in exportAllXrayIssuesWithTestExecution, so only a single
				// status works here.
				String runStatus = PropertiesHandler.getTestRunStatus();
				exportAllXrayIssuesWithTestExecution(runStatus);
				break;
			case "Story_as_Feature":
				String storyExportType = PropertiesHandler.getStoryAsFeatureExportIssueType();
				// The sub-type is compared ignoring case, unlike the outer switch. Any value other
				// than test_execution or user_story, including test_plan, goes to
				// exportXrayIssueWithStoryAsFeature, which checks for test_plan again to choose
				// its query.
				if (storyExportType.equalsIgnoreCase("test_execution")) {
					exportUsingTestExecutionwithRunStatus();
				} else if (storyExportType.equalsIgnoreCase("user_story")) {
					XrayHelper.exportXrayIssueWithStoryAsFeatureAndOptionAsUserStory();
				} else {
					exportXrayIssueWithStoryAsFeature();
				}
				break;
			default:
				LogXray.error("Unexpected export type: " + exportType);
		}
	}

	
	/**
	 * Sets one Jira field of issue testkey by sending a PUT to the issue endpoint, with the field
	 * and value put into a JSON template by text replacement. For example, field "summary" and
	 * value "Run 5" give {"fields":{"summary":"Run 5"}}. Neither string is JSON-escaped, so both
	 * must be free of quotes and backslashes. The value is substituted first, so a value
	 * containing the text _field_name_ is also replaced by the field name.
	 */
	public static void updateTestExecution(String testkey, String field, String value) {
		String url = PropertiesHandler.getJiraHost() + "rest/api/2/issue/" + testkey;
		LogXray.debug("URL is " + url);
		HttpPut requestPut = RestHelper.getRequestPUT(url);
		StringEntity params = null;
		try {
				// The single-argument StringEntity constructor encodes the text as ISO-8859-1 with
				// a text/plain type. The explicit Content-type header set below is what the server
				// sees as the type.
				params = new StringEntity("{\"fields\":{\"_field_name_\":\"_description_\"}}".replace("_description_", value).replace("_field_name_", field));
				LogXray.info("param is :" + params);
		} catch (UnsupportedEncodingException e) {
			// If this fails, params stays null and the PUT is sent with no body.
			e.printStackTrace();
		}

    	requestPut.setHeader("Content-type", "application/json");
    	requestPut.setEntity(params);
		HttpClient clientPut = RestHelper.getHttpClient();
		
		try {
			// Only the status line and headers are logged. A 4xx or 5xx answer raises no
			// exception, so a failed update shows only in the log.
			HttpResponse response = clientPut.execute(requestPut);
			
			LogXray.info(response.toString());
		} catch (IOException e) {
			LogXray.error("IOException");
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the issue through a workflow transition, so statusID must be a transition id and not a
	 * status id. The body has the form {"transition":{"id":"<statusID>"}}, built by text
	 * replacement like updateTestExecution. This path starts with "/" while the one in
	 * updateTestExecution does not, so the two final URLs differ depending on whether the
	 * configured host ends with "/".
	 */
	public static void changeTicketStatus(String testkey, String statusID) {
		
		String url = PropertiesHandler.getJiraHost() + "/rest/api/2/issue/" + testkey + "/transitions?expand=transition.fields";
		LogXray.debug("URL is " + url);
		HttpPost  requestPost = RestHelper.getRequestPOST(url);
		StringEntity params = null;
		try {
				params = new StringEntity("{\"transition\":{\"id\":\"_transition_id_\"}}".replace("_transition_id_", statusID));
				LogXray.info("param is :" + params);
		} catch (UnsupportedEncodingException e) {
			LogXray.error("UnsupportedEncodingException");
			e.printStackTrace();
		}
		requestPost.setHeader("Content-type", "application/json");
		requestPost.setEntity(params);
		try {
			// Jira answers 204 with no body, so only the status line is logged.
			LogXray.info(RestHelper.getHttpClient().execute(requestPost).getStatusLine().toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sends a result only when saving results is enabled. A FAIL result (any letter case) is sent
	 * as XRAY_CONFIG.TEST_STATUS_BLOCKED when the issue's workflow status name is BLOCKED. For
	 * example, testResult "fail" on an issue in status "Blocked" is sent as the blocked constant.
	 * The extra status request is made only for FAIL results; every other result is sent
	 * unchanged.
	 */
	public static void writeResultsForSingleTest1 (String testExecId, String testKey, String testResult, String startTime, String finishTime) {
		
		//if test is blocked then move to blocked
		
		if (PropertiesHandler.isSavingResultsXrayActivated()) {
			LogXray.info("saving resulta to Xray..");
			if (testResult.equalsIgnoreCase("FAIL")) {
				if(getTestStatus(testKey).equalsIgnoreCase("BLOCKED")) {
					sendRequestWritingResultForSingleTest(testExecId,testKey,XRAY_CONFIG.TEST_STATUS_BLOCKED,startTime,finishTime);
				}
				else {
					sendRequestWritingResultForSingleTest (testExecId, testKey, testResult, startTime, finishTime);
				}
			}
			else {
				sendRequestWritingResultForSingleTest (testExecId, testKey, testResult, startTime, finishTime);
			}

	}else {
		LogXray.info("Saving results ti Xray is Dractivated! ");
	}
	}
	
	
	/**
	 * Returns the Jira workflow status name of the issue, or "" when the response has no
	 * fields.status.name.
	 */
	public static String getTestStatus(String testKey)
	{
		
		return sendRequestGetIssueStatusForSingleIssue(testKey);		
	}
	
	/**
	 * Fetches only the status field of the issue through getIssuesWithFilter, with logging of the
	 * response body turned off, and walks fields → status → name.
	 */
	private static String sendRequestGetIssueStatusForSingleIssue (String testKey) {
		String value ="";

		JsonNode rootNode = getIssuesWithFilter("/rest/api/2/issue/Issue_Key?fields=status".replace("Issue_Key", testKey),false);
		
		LogXray.debug(rootNode.get("fields").get("status").get("name").textValue());
		if (rootNode.has("fields")) {
		JsonNode nodeField = rootNode.get("fields");
		if (nodeField.has("status")) {
		JsonNode nodeStatus = nodeField.get("status");
		LogXray.debug("Issue Status: " + nodeStatus.textValue());
		if (nodeStatus.has("name")) {
			value=nodeStatus.get("name").textValue();
			LogXray.debug("Issue has Status field 'name' with value :-"+ value);
		} else {
			LogXray.debug("Issue " + testKey + "has no name field in status");
		}
		} else {
	
			LogXray.info("Issue " + testKey + "has no status field");
		}
		} else {
			LogXray.info("Issue " + testKey + "has no field");
		}
		return value;
	}
	/**
	 * Exports every test in the configured Test Plan as one feature file per test. pageNumber
	 * stays 1, so only the first page returned by the testplan endpoint is read. The base name is
	 * key, "_" and summary, with spaces turned into underscores. For example, key TP-7 with
	 * summary "Login works" gives "TP-7_Login_works", which exportXrayTest_e2e then passes through
	 * FileTools.
	 */
	public static void exportAllXrayIssuesWithTestPlan() {
		deleteExistingTests();
		int pageNumber = 1;
		LogXray.info("Page number for Test Plan is: " + pageNumber);
		String url = "/rest/raven/1.0/api/testplan/" + PropertiesHandler.getXrayTestPlanKey() + "/test?page="
				+ pageNumber;
		JsonNode participantJsonList = getIssuesWithFilter(url, true);
		int jsonListSize = participantJsonList.size();

		if(jsonListSize>0) {	
			LogXray.info("\nNo. of xray tests on page" + pageNumber+ " are: "+jsonListSize);
			
			// Loop through all the entries for the current page
			for (int XrayTestCnt = 0; XrayTestCnt < jsonListSize; XrayTestCnt++) {
				LogXray.debug("Xray test key is:" + participantJsonList.get(XrayTestCnt).get("key"));
				// toString() on a text node returns the value wrapped in double quotes, for
				// example "\"TP-7\"", so the quotes are stripped to get the bare key. textValue()
				// would give the same result directly.
				String key = participantJsonList.get(XrayTestCnt).get("key").toString().replace("\"", "");
				String xrayTestUrl = "/rest/raven/1.0/export/test?keys=" + key;
				exportXrayTest_e2e(xrayTestUrl, (key + "_" + getIssueSummary(key)).replace(" ", "_"),key);
			}// for loop ends
			
		}else {
			LogXray.info("\nNo More XRay test available in Test Plan");
		} // outer if-else condition
	}
	
	/**
	 * Like exportAllXrayIssuesWithTestPlan but reads the tests of the configured Test Execution,
	 * again only the first page. Only tests whose run status string equals runStatus exactly, for
	 * example FAIL, are exported. The filtering happens here on the client, while
	 * exportUsingTestExecutionwithRunStatus lets the Jira query do the filtering.
	 */
	public static void exportAllXrayIssuesWithTestExecution(String runStatus) {
		deleteExistingTests();
		int pageNumber = 1;
		LogXray.info("Page number for Test Execution is: " + pageNumber);
		String url = "/rest/raven/1.0/api/testexec/" + PropertiesHandler.getXrayTestExecutionKey() + "/test?page="
				+ pageNumber;
		JsonNode participantJsonList = getIssuesWithFilter(url, true);
		int jsonListSize = participantJsonList.size();

		if(jsonListSize>0) {	
			LogXray.info("\nNo. of xray tests on page" + pageNumber+ " are: "+jsonListSize);
			
			// Loop through all the entries for the current page
			for (int XrayTestCnt = 0; XrayTestCnt < jsonListSize; XrayTestCnt++) {
				String status = participantJsonList.get(XrayTestCnt).get("status").toString().replace("\"", "");
				String key = participantJsonList.get(XrayTestCnt).get("key").toString().replace("\"", "");
				LogXray.info("Status of " + key + " is " + status);
				if (status.equals(runStatus)) {
					LogXray.info("Key for FAIL status: " + key);
					String xrayTestUrl = "/rest/raven/1.0/export/test?keys=" + key;
					exportXrayTest_e2e(xrayTestUrl, (key + "_" + getIssueSummary(key)).replace(" ", "_"),key);
				}
			}// for loop ends
			
		}else {
			LogXray.info("\nNo More XRay test available in Test Execution");
		} // outer if-else condition
	}
	
	/**
	 * Exports one test whose key comes from the properties, using the same key_summary naming and
	 * the same exportXrayTest_e2e path as the plan and execution modes.
	 */
	public static void exportXrayTestWithTestKey() {
		deleteExistingTests();
		String key = PropertiesHandler.getXrayTestID();
		String xrayTestUrl = "/rest/raven/1.0/export/test?keys=" + key;
		exportXrayTest_e2e(xrayTestUrl, (key + "_" + getIssueSummary(key)).replace(" ", "_"),key);
	}
	
	

	
	/**
	 * Fetches the export text for jqlFilterQuery, which is appended to the host as is, and writes
	 * it to the feature folder under a FileTools-sanitised name. It then downloads the ticket's
	 * attachments under the same base name. The HTTP status is not checked here, so whatever body
	 * comes back is what gets written.
	 */
	public static void exportXrayTest (String jqlFilterQuery, String fileName, String ticketID) {
		
	 String host = PropertiesHandler.getJiraHost();
	  String url = host + jqlFilterQuery;
	  HttpGet request = RestHelper.getRequestGET(url);
	  HttpClient client = RestHelper.getHttpClient();
	  
	  LogXray.debug("exportXrayIssueUsingStoryAsFeature. Story id: " + ticketID);
	  LogXray.debug("exportXrayIssueUsingStoryAsFeature. fileName :" + fileName);
	  LogXray.debug("exportXrayIssueUsingStoryAsFeature. jqlFilterQuery :" + jqlFilterQuery);
	  
	  try {
		  RestHelper.printRequest(request);

	    HttpResponse response = client.execute(request);

	    HttpEntity entity = response.getEntity();
		String strResponseBody = EntityUtils.toString(entity, "UTF-8");
		fileName = FileTools.getValidFileNameFromTestTitle(fileName);
  
 		LogXray.debug("Content:" + strResponseBody);
 		// String.replace changes every occurrence, so each "Feature:" in the text gets the ticket
 		// prefix. For example, "Feature: Login" becomes "Feature: TA-3| Login" for ticket TA-3.
 		strResponseBody = strResponseBody.replace("Feature:", "Feature: " + ticketID + "| ");
		strResponseBody = XrayHelper.checkAndAddTestExecutionInfo(strResponseBody);
		writeStringtoFile(PropertiesHandler.getFeatureFilesFolder() + "/" + fileName + ".feature",
				strResponseBody);
		sendRequestTeDownloadIssueAttachment(ticketID, fileName);
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	}

	

	
	/**
	 * Uses the api/test endpoint, which answers with a JSON array of test objects (type, key,
	 * definition) instead of feature text. downloadAllCucumberTests then builds each feature file
	 * from that JSON.
	 */
	public static void exportXrayIssueWithTestID()
	{
		String url = "/rest/raven/1.0/api/test?keys=" + PropertiesHandler.getXrayTestID();
		JsonNode participantJsonList = getIssuesWithFilter(url, true);
		downloadAllCucumberTests(participantJsonList);
	}
	
	/**
	 * Only the summary is passed as the file name here, not key_summary as in the bulk exports. As
	 * a result, the file name carries no project prefix that deleteExistingTests could match
	 * later.
	 */
	public static void exportXrayIssueWithStoryID()
	{
		// The path has no leading slash, so it relies on the host ending with "/".
		String url = "rest/raven/1.0/export/test?keys=" + PropertiesHandler.getXrayTestID();
		exportXrayIssueUsingStoryAsFeature(url,getIssueSummary(PropertiesHandler.getXrayTestID()),PropertiesHandler.getXrayTestID());
	}
	
	
	/**
	 * Picks stories with one of two searches, exports each story key through the Xray export
	 * endpoint, and writes one feature file per story. The file name is the lower-cased key, "_"
	 * and the summary with spaces turned into underscores. For example, AB-12 "User login" gives
	 * "ab-12_User_login" before FileTools sanitising.
	 */
	public static void exportXrayIssueWithStoryAsFeature()
	{
		deleteExistingTests();
		String url= null;
		
		LogXray.info("Maximum value for export is set to: " + PropertiesHandler.getLimitforFeatureExport());
		LogXray.info("Test Plan for export is set to: " + PropertiesHandler.getXrayTestPlanKey());
		LogXray.info("Export type is selected as: " + PropertiesHandler.getStoryAsFeatureExportIssueType());
		
		
		if(PropertiesHandler.getStoryAsFeatureExportIssueType().equalsIgnoreCase("test_plan")) {
			
			// Stories whose status in the Test Plan is OK, NOK or NOTRUN, at most the export limit.
			url = "rest/api/2/search?jql=issue%20in%20requirementsWithStatusByTestPlan(%27OK%7CNOK%7CNOTRUN%27%2C%20%27_test_plan_%27)&maxResults=_max_feature_to_export_".replace("_test_plan_", PropertiesHandler.getXrayTestPlanKey()).replace("_max_feature_to_export_", PropertiesHandler.getLimitforFeatureExport());
			
		}else {
			// Stories in the configured project list that carry the label Story, have "Functional
			// Test Needed" = Yes and carry the export label. The project property is placed inside
			// "project in (...)", so a comma list such as "AB,CD" searches both projects. No
			// maxResults is given, so Jira's default page size limits the count.
			url = "rest/api/2/search?jql=project%20in%20(_project_key_)%20AND%20labels%20%3D%20Story%20AND%20%22Functional%20Test%20Needed%22%20%3D%20Yes%20AND%20labels%20%3D%20_labels_".replace("_project_key_", PropertiesHandler.getXrayProjectKey()).replace("_labels_", PropertiesHandler.getTestLabelForExport());
		}
		
		JsonNode participantJsonList = getIssuesWithFilter(url, true);
		
		String key = null;
		

		
		// isNull is true only for a JSON null node. An error body that parses to an object without
		// "issues" passes this check, and get("issues") then returns null.
		if(!participantJsonList.isNull()) {
			int totalStories = participantJsonList.get("issues").size();
			LogXray.info("Total number of issues are:"+totalStories);
			int storyCount = 0;
			for(int i=0; i<totalStories; i++) {
				storyCount++;
	
				LogXray.debug("\n");
				LogXray.debug(participantJsonList.get("issues").get(i).get("key").toString());
				key = participantJsonList.get("issues").get(i).get("key").toString().replace("\"", "");
				LogXray.debug("-------------------------------------------------------");
				url = "rest/raven/1.0/export/test?keys=" + key;
				exportXrayIssueUsingStoryAsFeature(url,(key.toLowerCase()+"_"+getIssueSummary(key)).replace(" ", "_"),key);
				LogXray.info(String.format("User Story %s of %s is exported. Story Id : %s.", storyCount,totalStories,key));
			}
			
		}else {
			LogXray.warn("Altert: No test Case Found for the selected combination.");
		}
	}
	
	/**
	 * Exports stories instead of tests. It searches the tests of the configured execution whose
	 * run status is in the configured list, reads each test's issue links to find its story, and
	 * exports every distinct story once. Several tests usually share a story, so the number of
	 * files written can be lower than the number of tests found.
	 */
	public static void exportUsingTestExecutionwithRunStatus() {
		deleteExistingTests();
		String url= null;
		String key = null;
		String storyKey = null;
		int storyCount = 0;
		int totXrayTcs = 0;
		LinkedList<String> storyList = new LinkedList<String>();
		Boolean skipExport = false;
		String testRunStatus = PropertiesHandler.getTestRunStatus();
		
		// Several statuses are separated by "|", for example FAIL|ABORTED.
		String testRunStatusEnc = testRunStatus.replace("|", "%7C");
		
		
		// "_project_key_" does not occur in the literal, so that replace has no effect.
		url = "rest/api/2/search?jql=issue%20in%20testExecutionTests(_test_execution_id_%2C%20%27_test_run_status_%27)&maxResults=_max_feature_to_export_".replace("_project_key_", PropertiesHandler.getXrayProjectKey())
				.replace("_test_execution_id_", PropertiesHandler.getXrayTestExecutionKey())
				.replace("_test_run_status_", testRunStatusEnc)
				.replace("_max_feature_to_export_", PropertiesHandler.getLimitforFeatureExport());
		
		
		JsonNode participantJsonList = getIssuesWithFilter(url, true);
		
		JsonNode attachedStoryJson;
		
		if(!participantJsonList.isNull()) {
			// The key list is built in full before any export, so tcsList holds every matching
			// test key while the per-story exports below run.
			totXrayTcs = participantJsonList.get("issues").size();
			
			
			for(int tcCount =0; tcCount < totXrayTcs; tcCount++) {
				key = participantJsonList.get("issues").get(tcCount).get("key").toString().replace("\"", "");
				tcsList.add(key);
			}
			
			for(int tcCount =0; tcCount < totXrayTcs; tcCount++) {
				
				key = participantJsonList.get("issues").get(tcCount).get("key").toString().replace("\"", "");
				LogXray.debug("Test Key:" + key);
				
				url = "rest/api/2/issue/" + key;
				
				
				attachedStoryJson = getIssuesWithFilter(url, true);
				
				// find the story linked to this test through a "Tests" link
				for(int LinksCount = 0; LinksCount<attachedStoryJson.get("fields").get("issuelinks").size();LinksCount++) {
									
						if(attachedStoryJson.get("fields").get("issuelinks").get(LinksCount).get("type").get("name").toString().replace("\"", "").equals("Tests")) {
							LogXray.debug(attachedStoryJson.get("fields").get("issuelinks").get(LinksCount).get("outwardIssue").get("fields").get("issuetype").get("name").toString());

							if( attachedStoryJson.get("fields").get("issuelinks").get(LinksCount).get("outwardIssue").get("fields").get("issuetype").get("name").toString().replace("\"", "").equals("Story")) {
								storyKey = attachedStoryJson.get("fields").get("issuelinks").get(LinksCount).get("outwardIssue").get("key").toString().replace("\"", "");
								break;
							}
						}else {
						LogXray.debug("story is not linked to Xray tests using category Tests");
					}
					
				}
				
				
				// The first stored story that matches ends the search.
				Iterator<String> storyListItr = storyList.iterator();
				// With a non-empty list this loop always rewrites skipExport, so a true left over
				// from an earlier skip does not carry over. It ends true only when a stored key
				// equals storyKey. For example, with list [S-1, S-2] and storyKey S-2, the first
				// pass sets false and the second sets true and breaks.
				while (storyListItr.hasNext()) {
					String oldStoryKey = storyListItr.next();
					try {
						if(oldStoryKey.equals(storyKey)) {
							LogXray.debug("story is already exported : " + storyKey);
							skipExport = true;
							break;
					
						}else {
							skipExport = false;
						}
					}catch(NoSuchElementException e){
						LogXray.debug(e.getMessage());
					}catch(Exception ex){
						LogXray.debug(ex.getMessage());
					}
				}
				// tcCount is zero-based here, so the first test is logged as count 0.
				LogXray.info(String.format("XRAY Test Count : %s.XRAY Test Id : %s. Story Id : %s.", tcCount,key,storyKey));	
				
				if(!skipExport) {
					
					storyCount++;
					// Recording the key before exporting makes any later test linked to the same
					// story take the skip branch.
					storyList.add(storyKey);
					LogXray.debug("Exporting is starting for story key" + storyKey);
					url = "rest/raven/1.0/export/test?keys=" + storyKey;
					exportXrayIssueUsingStoryAsFeature(url,(storyKey.toLowerCase()+"_"+getIssueSummary(storyKey)).replace(" ", "_"),storyKey);
					LogXray.info(String.format("User Story counts is exported. Story Id: s.", storyCount,storyKey));
					
					// The story key is cleared only after an export. A test that is skipped as a
					// duplicate leaves storyKey and skipExport as they are for the next iteration.
					storyKey = "";
					skipExport = false; // Initilializing with false
					
				}else{
					LogXray.warn("Alter: no test case found for selected combination,");
				}
				
			}
			
			// Cleared only on the path where the search returned a non-null node. When the node is
			// a JSON null, the list is never filled in the first place.
			tcsList.clear();
			LogXray.info("Note: User story count and Xray Test count may NOT match with each other. Becuase of One To Many mappings.");
			
		}
	}
	
	/**
	 * Downloads the export text for jqlFilterQuery, prefixes each "Feature:" with the ticket ID
	 * and "| ", and lets XrayHelper add execution information. It writes the result to the feature
	 * folder and then downloads the ticket's attachments under the same sanitised base name. As in
	 * exportXrayTest, the response status is not checked.
	 */
	public static void exportXrayIssueUsingStoryAsFeature (String jqlFilterQuery, String fileName, String ticketID) {

		String host = PropertiesHandler.getJiraHost();
		 String url = host + jqlFilterQuery;
		  HttpGet request = RestHelper.getRequestGET(url);
		  HttpClient client = RestHelper.getHttpClient();
		  
		  LogXray.debug("exportXrayIssueUsingStoryAsFeature. Story id: " + ticketID);
		  LogXray.debug("exportXrayIssueUsingStoryAsFeature. fileName :" + fileName);
		  LogXray.debug("exportXrayIssueUsingStoryAsFeature. jqlFilterQuery :" + jqlFilterQuery);

		  
		  try {
			  RestHelper.printRequest(request);
			
			    HttpResponse response = client.execute(request);
			    
			    HttpEntity entity = response.getEntity();

				String strResponseBody = EntityUtils.toString(entity, "UTF-8");
				fileName = FileTools.getValidFileNameFromTestTitle(fileName);
   		
   		LogXray.debug("Content:" + strResponseBody);
   		strResponseBody = strResponseBody.replace("Feature:", "Feature: " + ticketID + "| ");
   		
   		//Add extra story and execution info if enabled
 		strResponseBody = XrayHelper.checkAndAddTestExecutionInfo(strResponseBody);
		
   		writeStringtoFile(PropertiesHandler.getFeatureFilesFolder()+"/"+fileName+".feature", strResponseBody);
   		sendRequestTeDownloadIssueAttachment (ticketID, fileName); 
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
	}
	/**
	 * Deletes feature files that belong to the configured projects. The project property is split
	 * on commas, and each key is trimmed and lower-cased. Files whose names start with that key
	 * followed by "_" are deleted. For example, "AB, CD" removes "ab_login.feature" and
	 * "cd_x.feature" but keeps "ab-1_x.feature". File.listFiles() returns null for a missing
	 * folder, so the feature folder must exist before this runs.
	 */
	public static void deleteExistingTests() {
		String pathFF = PropertiesHandler.getFeatureFilesFolder();
	    String pathTestData = PropertiesHandler.getTestDataFolder();
		LogXray.info("Deleting existing tests for project key/s: " + PropertiesHandler.getXrayProjectKey());
		
		File directoryFF = new File(pathFF);
		File directoryTestData = new File(pathTestData);
		
		String projectKeyText = PropertiesHandler.getXrayProjectKey();
		String[] projectKeyArr = projectKeyText.split(",");
            
		
		for(String key:projectKeyArr) {
			key = key.trim();
			for (File f : directoryFF.listFiles())
		  		{
			if (f.getName().startsWith(key.toLowerCase() + "_"))
					{
					  LogXray.info("Deleting Feature File:" + f.getName());
					  f.delete();
					}
				}
		}
		
	}
	
	/**
	 * Sends the result exactly as given when saving is enabled, without the BLOCKED remapping done
	 * in writeResultsForSingleTest1.
	 */
	public static void writeResultsForSingleTest (String testExecId, String testKey, String testResult, String startTime, String finishTime) {
		
		if (PropertiesHandler.isSavingResultsXrayActivated()) {
			LogXray.info("saving results to Xray ...");
			
			sendRequestWritingResultForSingleTest (testExecId, testKey, testResult, startTime, finishTime);
		}else {
			LogXray.info("Saving results to Xray is deactivated!");
		}
	}
	
	/**
	 * Delegates to sendRequestToGetResultForSingleTest. The run data is only logged and not
	 * returned to the caller.
	 */
	public static void getResultsForSingleTest (String testKey, String testExecId) throws ClientProtocolException, IOException {
		sendRequestToGetResultForSingleTest (testKey, testExecId);
	}
	/**
	 * Lists project tests that carry the export label and have "Automation Feasibility" = yes
	 * through the api/test endpoint, then builds feature files from that JSON. The URL goes to
	 * standard output rather than to the log.
	 */
	public static void exportAllXrayIssuesWithAutomationFeasibilityYes() {
		
		String url = "/rest/raven/1.0/api/test?jql=project%20=%20_project_key_%20AND%20labels%20=%20_label_%20AND%20%22Automation%20Feasibility%22%20%3D%20%22yes%22"
				.replace("_project_key_", PropertiesHandler.getXrayProjectKey())
				.replace("_label_", PropertiesHandler.getTestLabelForExport());
		System.out.println("URL for export:-" + url);
		JsonNode participantJsonList = getIssuesWithFilter(url, true);
		downloadAllCucumberTests(participantJsonList);
	}
	
	
	/**
	 * GETs the test plans that contain testKey and returns the parsed JSON array. On an
	 * IOException it returns null. Unlike getIssuesWithFilter, this uses the Apache client from
	 * RestHelper.
	 */
	public static JsonNode getXrayTestPlans (String testKey) {

		JsonNode result =null;
	  String host = PropertiesHandler.getJiraHost();
	  String url = host+"/rest/raven/1.0/api/test/_test_key_/testplans"
			  .replace("_test_key_", testKey);
	  
	  // Create HTTP Objects
	  HttpGet request = RestHelper.getRequestGET(url);
	  HttpClient client = RestHelper.getHttpClient();
	  
	  try {
	    // Send the request; It will immediately return the response in httpResponse    
	    HttpResponse response = client.execute(request);

		RestHelper.printRequest(request);
		
	    HttpEntity entity = response.getEntity();	
 		
			String strResponseBody = EntityUtils.toString(entity, "UTF-8");
	  		LogXray.debug("Content: " + strResponseBody);
	  		String indented = JsonHelper.getIndentedString(strResponseBody);
	  		LogXray.debug("indented contented"+ indented);
	  		
	  		result = JsonHelper.convertStringToJsonNode(strResponseBody);
	  		
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	  
	  return result;
	}
	
	public static String getTestPlansString (String testKey) {
		String result ="";
		
		JsonNode node = getXrayTestPlans(testKey);
		for (JsonNode element : node) {
			result += "@" + element.get("key").textValue()+" ";
		}
		LogXray.info("Plans for the test issue " + testKey + " : " + result);
		return result;
	}
	
	public static void sendRequestTeDownloadIssueAttachment (String testId, String strFileName) {
		sendRequestTeDownloadAttachment (testId, strFileName);
	}
	
	/**
	 * Fetches the full issue JSON for testId and hands it to downloadIssueAttachment, which writes
	 * the files. The returned path stays "" in every case.
	 */
	public static String sendRequestTeDownloadAttachment (String testId, String strFileName)
	{
		String host = PropertiesHandler.getJiraHost();
		String DownloadFilePath="";
		
		String url = host + "/rest/raven/1.0/api/test?jql=project%20=%20_project_key_%20AND%20labels%20%3D%20_label_"
				.replace("_project_key_", PropertiesHandler.getXrayProjectKey());

		url = PropertiesHandler.getJiraHost()+"/rest/api/2/issue/" + testId;
		
		// Create HTTP Objects
		HttpGet request = RestHelper.getRequestGET(url);
		HttpClient client = RestHelper.getHttpClient();
		
		  try {
		    // Send the request; It will immediately return the response in httpResponse    
		    HttpResponse response = client.execute(request);
			RestHelper.printRequest(request);

		    HttpEntity entity = response.getEntity();
		    
				String strResponseBody = EntityUtils.toString(entity, "UTF-8");
		  		LogXray.info("Content: " + strResponseBody);
		  		
		  		JsonNode participantJsonList = JsonHelper.convertStringToJsonNode(strResponseBody);
		  		downloadIssueAttachment(participantJsonList,strFileName);
		  		
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
		return DownloadFilePath;
	}

	/**
	 * Builds an Xray import-execution JSON with one test entry and POSTs it to
	 * /rest/raven/1.0/import/execution. The comment field is always "Successful execution",
	 * whatever the status. For example, EX-1, T-2 and "PASS" fill testExecutionKey, testKey and
	 * status. The start and finish strings are inserted unchanged, so they must already be in the
	 * format the import expects.
	 */
	public static void sendRequestWritingResultForSingleTest (String testExecId, String testKey, String testResult, String startTime, String finishTime) {
		String host = PropertiesHandler.getJiraHost();
		String url = host + "/rest/raven/1.0/api/testrun/"
				+ "?testExecIssueKey=" + testExecId
				+ "&testIssueKey=" + testKey;
		
		String tempResult =  "{\r\n    \"testExecutionKey\": \"_test_execution_key\",\r\n    \"tests\" : [\r\n        {\r\n            \"testKey\" : \"_test_key_\",\r\n            \"start\" : \"_start_\",\r\n            \"finish\" : \"_finish_\",\r\n            \"comment\" : \"Successful execution\",\r\n            \"status\" : \"_status_\"\r\n        }\r\n     ]\r\n}";

		String testExecutionResult = getTestResult(tempResult, testExecId, testKey, testResult, startTime, finishTime);
		
		url = host + "/rest/raven/1.0/import/execution";

		HttpPost requestPost = RestHelper.getRequestPOST(url);
		StringEntity params = null;
		try {
			// The default constructor again encodes as ISO-8859-1. The Content-type header set
			// below overrides the entity's text/plain type. If this throws, the POST goes out
			// without a body.
			params = new StringEntity(testExecutionResult);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		requestPost.setHeader("Content-type", "application/json");
		requestPost.setEntity(params);
		HttpClient clientPost = RestHelper.getHttpClient();
		RestHelper.printPostRequest(requestPost);
		try {
			HttpResponse response = clientPost.execute(requestPost);
			RestHelper.printResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a full URL, not a path relative to the host. Returns the body text, or "" when the
	 * request fails with an IOException.
	 */
	public static String getPageContent(String url) {
		String result = "";
		  // Create HTTP Objects
		  HttpGet request = RestHelper.getRequestGET(url);
		  HttpClient client = RestHelper.getHttpClient();
		  
		  try {
		    // Send the request; It will immediately return the response in httpResponse    
		    HttpResponse response = client.execute(request);
			RestHelper.printRequest(request);
			
		    HttpEntity entity = response.getEntity();

			String strResponseBody = EntityUtils.toString(entity, "UTF-8");
	  		LogXray.info("Content: " + strResponseBody);
	  		result = strResponseBody;
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
		return result;
	}
	private static void downloadUrlToFile(String url, String file) {
		downloadUrl2File(url, file);
	}
	
	/**
	 * Saves the resource at url into the test data folder as file plus an extension. The extension
	 * is everything from the last "." in the whole URL. For example,
	 * ".../attachment/10001/data.csv" with file "ab_1" gives "<testData>/ab_1.csv". When the
	 * attachment name has no dot, the text after the last dot of the host part is used instead.
	 * Returns the written path, or "" if the request fails.
	 */
	public static String downloadUrl2File (String url, String file)
	{
		String filePath = "";
	  // Create HTTP Objects
	  HttpGet request = RestHelper.getRequestGET(url);
	  HttpClient client = RestHelper.getHttpClient();
	  
	  try {
	    // Send the request; It will immediately return the response in httpResponse    
	    HttpResponse response = client.execute(request);
		RestHelper.printRequest(request);
		
	    HttpEntity entity = response.getEntity();
	     
	    InputStream is = entity.getContent();
	  		LogXray.debug("URL = " + url);
	  		String extension = url.substring(url.lastIndexOf("."));
	  			
	  		LogXray.debug("Extenson is " + extension);
	  		filePath = PropertiesHandler.getTestDataFolder()+"/"+file+extension;
	  		    FileOutputStream fos = new FileOutputStream(new File
	  		    		(filePath));

	  		    int inByte;
	  		    // Copies one byte at a time without buffering. Both streams are closed, also when
	  		    // read or write throws.
	  		    try {
	  		    	while((inByte = is.read()) != -1)
	  		    		fos.write(inByte);
	  		    } finally {
	  		    	is.close();
	  		    	fos.close();
	  		    }
	  		    
	  		    LogXray.debug("File downloaded.");
	  		    LogXray.debug("From url: " + url);
				LogXray.debug("File Path: " + filePath);
				
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
		return filePath;	
	}
	
	/**
	 * Reads the stream to its end one byte at a time through a buffer and decodes the collected
	 * bytes as UTF-8. The caller keeps ownership of the stream, which is not closed here. On an
	 * IOException any bytes already read are dropped and "" is returned.
	 */
	public static String convertInpuStreamToString(InputStream inputStream) {
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			for (int result = bis.read(); result != -1; result = bis.read()) {
				buf.write(result);
			}
			return buf.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Fills the five placeholders by plain text replacement. An empty template returns "" and only
	 * logs. The placeholder strings do not contain one another, so the replacement order does not
	 * change the result unless an inserted value itself contains a later placeholder.
	 */
	private static String getTestResult (String resultTemplate, String testExecId, String testKey, String testExecStatus, String startTime, String finishTime) {
		String result ="";
		if (!resultTemplate.isEmpty()) {
			result	= resultTemplate
					.replace("_test_execution_key", testExecId)
					.replace("_test_key_", testKey)
					.replace("_status_", testExecStatus)
					.replace("_start_", startTime)
					.replace("_finish_", finishTime)
					;
			
		} else {
			LogXray.info("Result Template is empry!");
		}
		
		return result;
	}
	
	/**
	 * Fetches the test run for the test and execution pair. The body is logged and parsed, but the
	 * node is discarded. IOException and ClientProtocolException go to the caller.
	 */
	public static void sendRequestToGetResultForSingleTest (String testKey, String testExecId) throws ClientProtocolException, IOException {

		String host = PropertiesHandler.getJiraHost();

		String url = host + "/rest/raven/1.0/api/testrun/"
				+ "?testExecIssueKey=" + testExecId
				+ "&testIssueKey=" + testKey;
		
		// Create HTTP Objects
		HttpGet request = RestHelper.getRequestGET(url);
		HttpClient client = RestHelper.getHttpClient();
		
		// Send the request; It will immediately return the response in httpResponse    
		HttpResponse response = client.execute(request);
		RestHelper.printRequest(request);
		
		HttpEntity entity = response.getEntity();

		String strResponseBody = EntityUtils.toString(entity, "UTF-8");
  		LogXray.debug("Content: " + strResponseBody);
		
  		JsonNode participantJsonList = JsonHelper.convertStringToJsonNode(strResponseBody);
	}
		
	/**
	 * Pretty-prints with org.json using four-space indentation. The input must be a JSON object,
	 * or the JSONObject constructor throws.
	 */
	private static String getJsonFormat (String str) {
		JSONObject json = new JSONObject(str);
		return json.toString(4);
	}

	/**
	 * Logs each array element with a running number starting at 1, followed by its type and
	 * definition. The key read by getXrayTestKey is not used.
	 */
	private static void printJsonArray (JsonNode participantJsonList) {
		int i = 1;
		  for (JsonNode element : participantJsonList) {
			    LogXray.info("Array "+ i++ + " - *****************************************");
			    
				LogXray.info(element.toString());
			    LogXray.info("Type: " + element.get("type"));
			    getXrayTestKey(element);
			    LogXray.info("Definition: ");
			    LogXray.info(element.get("definition").textValue());
		  }
	}
	
	/**
	 * Splits on the comma between "}" and "{", so each element keeps its own braces.
	 */
	public static List<Object> convertUsingAsList(String commaSeparatedStr){
        // Splitting and storing in array
		String[] commaSeparatedArr = commaSeparatedStr.split("(?<=\\}),(?=\\{)");
        // For example, "{\"a\":1},{\"b\":2}" gives two strings, "{\"a\":1}" and "{\"b\":2}".
        // Commas inside an object are kept because they are not directly between "}" and "{".
        return Arrays.stream(commaSeparatedArr).collect(Collectors.toList());
    }
	
	/**
	 * Returns "" when the node has no "key". When "key" is present but is not a text node,
	 * textValue() returns null.
	 */
	private static String getXrayTestKey (JsonNode jsonTest) {
		String result ="";
		if (jsonTest.has("key")) {
			result = jsonTest.get("key").textValue();
		}
		return result;
	}

	/**
	 * Replaces every run of non-word characters with a single "_" and lower-cases the result. For
	 * example, "Login: Happy Path" becomes "login_happy_path".
	 */
	private static String getValidFeatureNameFromTestTitle (String str) {
		return str.replaceAll("\\W+", "_").toLowerCase();
	}

	private static void downloadAllCucumberTests (JsonNode jsonAllTests) {
		//do not clean feature files
		downloadAllCucumberTests(jsonAllTests, false);
	}
	/**
	 * Writes one feature file per Cucumber test in the api/test JSON array. If cleanFF is set,
	 * both folders are emptied first. Then files prefixed with the lower-cased project key and "_"
	 * are deleted from both folders. Here the project property is used whole and not split on
	 * commas, unlike deleteExistingTests. Each feature file is followed by a download of that
	 * test's attachments.
	 */
	private static void downloadAllCucumberTests (JsonNode jsonAllTests, boolean cleanFF) {
		String strFileName ="";
		String strDefinition = "no content";
		String strScenario ="";
		String strCondition = "";
		String strTestKey ="";
		String strTestPlanString ="";
		String pathFF = PropertiesHandler.getFeatureFilesFolder();
	    String pathTestData = PropertiesHandler.getTestDataFolder();
		try {
			if(cleanFF) {
				FileUtils.cleanDirectory(new File(pathFF)); 
				FileUtils.cleanDirectory(new File(pathTestData));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
		//delete the feature files for the project first
		File directoryFF = new File(pathFF);
		 // Both folders must exist, because listFiles() returns null for a missing folder and the
		 // loop would throw.
		 for(File f: directoryFF.listFiles())
         {
             if(f.getName().startsWith(PropertiesHandler.getXrayProjectKey().toLowerCase()+"_"))
             {
            	 LogXray.info("Deleting Feature File: "+f.getName());
            	 f.delete();
             }
         }
		File directoryTestData = new File(pathTestData);
		 for(File f: directoryTestData.listFiles())
         {
             if(f.getName().startsWith(PropertiesHandler.getXrayProjectKey().toLowerCase()+"_"))
             {
            	 LogXray.info("Deleting Test Data File: "+f.getName());
            	 f.delete();
             }
         }
		 
		int iCucumberTests = 0;
		//Cucumber Test; loop through test cases and get quantity of cucumber tests
		for (JsonNode element : jsonAllTests) {
		strDefinition = "";
		LogXray.info(element.get("type").toString());
			// type is compared through toString(), which includes the quotes. contains() still
			// matches any type text with "Cucumber" in it.
			if (element.get("type").toString().contains("Cucumber")) {
			iCucumberTests++;	
			strTestKey = getXrayTestKey(element);
			
			String summary = getIssueSummary(strTestKey);
			
			String validSummaryName = FileTools.getValidFileNameFromTestTitle(summary);
			// The key and summary are joined by a double underscore. For example TA-12 gives a
			// base like "<key>__<summary>", each part sanitised separately.
			strFileName = FileTools.getValidFileNameFromTestTitle(strTestKey)+"__"+validSummaryName;
						
			// Fallback name built from the running Cucumber count, for example "no_title_3" for
			// the third Cucumber test.
			if(strFileName.isEmpty()) {
				strFileName = "no_title_" + iCucumberTests;
			}
					
			if(element.has("precondition")) {
				System.out.print("This test has precondition!");

				strCondition = element.get("precondition").toString();
				System.out.print(strCondition);
				JsonNode preconditionJsonList = JsonHelper.convertStringToJsonNode(strCondition); 
				
				for (JsonNode conditionElement : preconditionJsonList) {
					System.out.print("Conditions: " + conditionElement.get("condition").textValue());
					strCondition = conditionElement.get("condition").textValue() + "\r\n";
				}
				System.out.print("Conditions: " + preconditionJsonList);
			}
			
			if(element.has("definition")) {
							strDefinition = element.get("definition").textValue();
						}
						strTestPlanString = getTestPlansString(strTestKey);						
						
						strCondition = "";
						
						// The content starts with the plan tags line, then "Feature: " with the
						// upper-cased key, ":" and the summary, where "[BDD Test]" is replaced by
						// a space, then a blank line and the definition. Line breaks are CRLF. For
						// example: "@TP-1 \r\nFeature: AB-5:Login\r\n\r\n" followed by the
						// scenarios.
						strScenario = strTestPlanString + "\r\nFeature: " + getXrayTestKey(element).trim().toUpperCase()+":"+summary.replace("[BDD Test]", " ") + "\r\n\r\n" + strCondition + strDefinition;
						
						writeFeatureToFile(strFileName, strScenario);
						
						sendRequestTeDownloadIssueAttachment (strTestKey, strFileName);
			
					}//Cucumber Test
			
				}//test iteration
				LogXray.info("Total Number of Cucumber Tests: " + iCucumberTests);
			}
			
			/**
			 * Scans the direct children of the given node for an "attachment" member, which in an
			 * issue response sits inside "fields". Every attachment with a "content" URL is
			 * downloaded under the same base name strFileName. Two attachments with the same
			 * extension therefore write the same file, and the last one wins. The return value is
			 * always "".
			 */
			private static String downloadIssueAttachment (JsonNode jsonAllTests, String strFileName) {
				String strAttachment ="";

				String DownloadFilePath = "";
				for (JsonNode element : jsonAllTests) {
						if(element.has("attachment")) {
							System.out.print("Issue Attachment Field found!");
								strAttachment = element.get("attachment").toString();
								LogXray.info(strAttachment);
								JsonNode jsonListAttachment = JsonHelper.convertStringToJsonNode(strAttachment); 
								String downloadUrl = "";
					
								for (JsonNode elementAttachment : jsonListAttachment) {
									
									//get the content url
									if (elementAttachment.has("content")) {
										downloadUrl = elementAttachment.get("content").textValue();
										downloadUrlToFile (downloadUrl,strFileName);
									} 
								}
						}
					
				}
				return DownloadFilePath;
			}

			/**
			 * Keeps a Jira issue from piling up report attachments. It reads the issue's
			 * attachment array and does nothing when there is no second entry. Otherwise it
			 * deletes the first entry by id, in the order Jira lists them. For example, with
			 * [older zip, new zip] the older one is removed. Any exception, including missing
			 * fields, ends in the "no attachment to delete" message.
			 */
			public static void deleteIssueAttachment (String	issueKey, String path) throws InterruptedException
			{
				try{
				String host = PropertiesHandler.getJiraHost();
				
				String attachmentURL = "/rest/api/2/issue/" + issueKey;
				JsonNode participantJsonList1 = getIssuesWithFilter(attachmentURL, true);
				
			 	JsonNode obj_field = participantJsonList1.get("fields");
			 	JsonNode obj_attachment = obj_field.get("attachment");
			 	JsonNode attachment = obj_attachment.get(1);
			 	if (attachment == null) {
			 		return;}
			 	
			 	attachment = obj_attachment.get(0);
			 	
			 	JsonNode attachment_id= attachment.get("id");
		
				String url = host + "/rest/api/2/attachment/" + attachment_id.asInt();
				System.out.println("Deleting oldest attached report from execution ticket...");
				

				HttpDelete requestDelete = RestHelper.getRequestDELETE(url);
				HttpClient clientDelete = RestHelper.getHttpClient();
				try {
					HttpResponse response = clientDelete.execute(requestDelete);
					RestHelper.printResponse(response);
				} catch (IOException e) {
					e.printStackTrace();
				}
				}catch(Exception e) {System.out.println("no attachment to delete");}
				 
			}
		
	/**
	 * Sends the file as a multipart POST in a part named "file". Jira rejects attachment uploads
	 * that lack the X-Atlassian-Token: no-check header. The response is only printed, so a failed
	 * upload raises nothing.
	 */
	public static void uploadIssueAttachment (String issueKey, String path) {
		String host = PropertiesHandler.getJiraHost();
		
		String url = host + "/rest/api/2/issue/" + issueKey + "/attachments";
		HttpPost requestPost = RestHelper.getRequestPOST(url);
		requestPost.setHeader("X-Atlassian-Token", "no-check");
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		FileBody fileBody = new FileBody(new File(path));
		builder.addPart("file", fileBody);
		
		HttpEntity entity = builder.build();
		requestPost.setEntity(entity); 
		
		HttpClient clientPost = RestHelper.getHttpClient();
		
		try {
			HttpResponse response = clientPost.execute(requestPost);
			RestHelper.printResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
	}
	
	/**
	 * Writes the content to <feature folder>/<name>.feature, replacing any existing file because
	 * append is false. FileWriter uses the platform default charset.
	 */
	static void writeFeatureToFile (String strFileName, String strFileContent) {
		
	    String path = PropertiesHandler.getFeatureFilesFolder()+"/"+strFileName+".feature";

	    File file = new File(path);
	    
	    LogXray.info("File --- " + file);

	    try {
	      LogXray.info("File is created!");

	      FileWriter writer = new FileWriter(file, false);
	      writer.write(strFileContent);
	      writer.close();
	      LogXray.info("Feature File saved succesfully: " + path);
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	}
	
	/**
	 * Same as writeFeatureToFile but writes <test data folder>/<name>.json.
	 */
	static void writeJsonTestDataToFile (String strFileName, String strFileContent) {
		
	    String path = PropertiesHandler.getTestDataFolder()+"/"+strFileName+".json";

	    File file = new File(path);
	    
	    LogXray.info("File --- " + file);

	    try {
	      LogXray.info("File is created!");
	      FileWriter writer = new FileWriter(file, false);
	      writer.write(strFileContent);
	      writer.close();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	}

	/**
	 * Zips the report folder, uploads the zip, then, when deletePrevAttachment is true, deletes the
	 * oldest attachment if there are two or more.
	 */
	public static void attachFileToJiraIssue (String pathReport, String testExecId, boolean deletePrevAttachment) {
		
		if (PropertiesHandler.isSavingResultsXrayActivated()) {
			LogXray.info("attaching html report to the xray issue ...");
			// The upload runs before the optional delete, so the new zip counts toward the two
			// attachments that deleteIssueAttachment needs before it removes the oldest one.
			String pathToZipFile = zipTestReportFolder(pathReport);
			uploadIssueAttachment (testExecId, pathToZipFile);
			
			try {
				if (deletePrevAttachment) {
					deleteIssueAttachment(testExecId, pathToZipFile);
				}
			} catch (InterruptedException e) {
				System.out.println("no attachment to delete");
				e.printStackTrace();
			}
		
		}else {
			LogXray.info("Upload Report.html to Jira is deactivated!");
		}
	}
	/**
	 * Defaults to deleting the oldest attachment after the upload.
	 */
	public static void attachFileToJiraIssue (String pathReport, String testExecId) {
		boolean deletePrevAttachment = true;
		attachFileToJiraIssue (pathReport, testExecId, deletePrevAttachment);
	}
	
	/**
	 * The zip name comes from the whole report path. For example, "target/report 1" becomes
	 * "Zip_target_report_1.zip" in the zip reports folder, because "/" and spaces are non-word
	 * characters.
	 */
	private static String zipTestReportFolder (String pathReport) {
		String zipFile = getFolderFromPath(pathReport);
		String pathToZipFile = PropertiesHandler.getZipReportsFolder()+"/"+zipFile+".zip";
		ZipUtils.zipFolder(pathReport, pathToZipFile);
		return pathToZipFile;
	}
	/**
	 * Zips the most recently modified subfolder of pathReport, naming the zip after that folder's
	 * name only. For example, "run-3" gives "Zip_run_3.zip".
	 */
	private static String zipLastTestReport (String pathReport) {

		File dir = new File(pathReport);
		File[] files = dir.listFiles();
		File lastModified = Arrays.stream(files).filter(File::isDirectory).max(Comparator.comparing(File::lastModified)).orElse(null);
		LogXray.info("Last Test Report Folder: " + lastModified.toString());
		String zipFile = getFolderFromPath(lastModified.getName());
		String pathToZipFile = PropertiesHandler.getZipReportsFolder()+"/"+zipFile+".zip";

		ZipUtils.zipFolder(lastModified.getPath(), pathToZipFile);
		return pathToZipFile;
	}
	
	/**
	 * Prefixes "Zip_" and collapses every run of non-word characters to "_".
	 */
	private static String getFolderFromPath(String str) {
		return "Zip_" + str.replaceAll("\\W+", "_");
	}
	/**
	 * GETs host + urlService and only logs the request and the response. Nothing is returned.
	 */
	public static void getByServiceUrl(String urlService)
	{
		String host = PropertiesHandler.getJiraHost();
		
		String url = host + urlService;
		
		// Create HTTP Objects
		HttpGet request = RestHelper.getRequestGET(url);
		HttpClient client = RestHelper.getHttpClient();
		
		  try {
		    // Send the request; It will immediately return the response in httpResponse    
		    HttpResponse response = client.execute(request);
			RestHelper.printRequest(request);
			RestHelper.printResponse(response);
		    
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
	}
	
	/**
	 * Returns the response body re-indented by JsonHelper, or "" if the request fails with an
	 * IOException.
	 */
	public static String getJsonByServiceUrl(String urlService)
	{
		String strResponse = "";
		String host = PropertiesHandler.getJiraHost();
		String url = host + urlService;
		
		// Create HTTP Objects
		HttpGet request = RestHelper.getRequestGET(url);
		HttpClient client = RestHelper.getHttpClient();
		
		  try {
		    // Send the request; It will immediately return the response in httpResponse    
		    HttpResponse response = client.execute(request);
		    HttpEntity entity = response.getEntity();
		    
	  		String strResponseBody = EntityUtils.toString(entity, "UTF-8");
	  		strResponse = JsonHelper.getIndentedString(strResponseBody);
			
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
		  return strResponse;
	}
	
	public static String getTotalNumberOfIssuesByIssueType (String projectID, String issueType) {
		return getTotalNumberOfIssuesByIssueType(projectID, issueType, true);
		
	}
	/**
	 * Reads the "total" of a Jira search for issues of the given type in projectID that carry the
	 * export label. The type and label are wrapped in single quotes so values with spaces work.
	 * For example, a total of 42 returns "42". The result is "-1" when the response has no total,
	 * such as an error body.
	 */
	public static String getTotalNumberOfIssuesByIssueType (String projectID, String issueType, boolean printResponseContent) {
		
		String value ="";
		String url = "/rest/api/2/search?jql=project%20=%20_project_key_%20AND%20issuetype%20=%20'_issue_type_'%20AND%20labels%20=%20'_label_'"
				.replace("_project_key_", projectID)
				.replace("_issue_type_", issueType)
				.replace("_label_", PropertiesHandler.getTestLabelForExport())
				;
		JsonNode node = getIssuesWithFilter(url, printResponseContent);
		
		if(node.has("total")) {
			value= node.get("total").toString();
		}else{
			value="-1";
		}
		return value;
	}
	
	public static ObjTestCoverage getTestAutomationCoverage (String projectID, boolean printResponseContent) {
		return getArrayOfTests(projectID, printResponseContent);
	}
	
	/**
	 * Fills a coverage object. Story counts use projectID, but the test list and the project-name
	 * search use the project key from the properties. A test counts as automated when
	 * isTestAutomated finds a matching feature file. Integer.parseInt accepts the "-1" that the
	 * count methods return on failure, so a failed search shows as -1.
	 */
	public static ObjTestCoverage getArrayOfTests (String projectID, boolean printResponseContent) {
		ObjTestCoverage value = new ObjTestCoverage();
		
		int totalTests = 0;
		int totalAutTests = 0;
		
		String nStory = getTotalNumberOfIssuesByIssueType (projectID, XRAY_CONFIG.XRAY_ISSUE_TYPE_STORY, printResponseContent);
		String nBddStory = getTotalNumberOfStoryWithBDDTest (projectID, XRAY_CONFIG.XRAY_ISSUE_TYPE_STORY, printResponseContent);

		value.setstoryTotal(Integer.parseInt(nStory));
		value.setstoryWithFunctionalTestTotal(Integer.parseInt(nBddStory));
		
		String url = "/rest/raven/1.0/api/test?jql=project%20=%20_project_key_%20AND%20labels%20%3D%20_label_"
				.replace("_project_key_", PropertiesHandler.getXrayProjectKey())
				.replace("_label_", PropertiesHandler.getTestLabelForExport())
				.replace("_label_", PropertiesHandler.getTestLabelForExport())
				;
		
		JsonNode participantJsonList = getIssuesWithFilter(url, printResponseContent);
		
		for (JsonNode element : participantJsonList) {
			totalTests++;
			if (element.has("key")) {
				if(isTestAutomated(element.get("key").textValue())) {
					totalAutTests++;
				}
			}
		}
		
		value.setTestTotal(totalTests);
		value.setAutoTestTotal(totalAutTests);
		
		url = "/rest/api/2/search?jql=project%20=%20_project_key_".replace("_project_key_", PropertiesHandler.getXrayProjectKey());
		JsonNode participantJsonListProjectDetails = getIssuesWithFilter(url, printResponseContent);
		String projectName = "Test Automation Project";
		if (participantJsonListProjectDetails.has("issues")) {
		// The issues array text is passed to JsonHelper.getArrayFromXrayJsonString, and each
		// resulting string is parsed as JSON. The first issue whose node has "fields" supplies the
		// project name. Otherwise the default name stays.
		String[] strFieldsArray = JsonHelper.getArrayFromXrayJsonString(participantJsonListProjectDetails.get("issues").toString(),"},{\"expand\"","},_,_,{\"expand\"");
		
		LogXray.info("Total Number of Issues found: " + strFieldsArray.length);
		JsonNode nodeIssues;
		for (String elementIssues : strFieldsArray) {
		nodeIssues = JsonHelper.convertStringToJsonNode(elementIssues);
		
		if (nodeIssues != null && nodeIssues.has("fields")) {
			projectName = nodeIssues.get("fields").get("project").get("name").textValue();
			LogXray.info("Field key found!");
			break;
		}
		}
		}
		value.setProjectName(projectName);
		
		return value;
	}
	
	/**
	 * Returns the total of labelled stories with "Functional Test needed" = Yes as a string, and
	 * returns "0" early for a zero total or a response without issues. The per-story link analysis
	 * after that only feeds the log. A story counts as covered only when it has at least one link
	 * and every link is an inward "Xray Test" in status "Closed". Each story that fails this
	 * lowers both counters by one from the total.
	 */
	public static String getTotalNumberOfStoryWithBDDTest (String projectID, String issueType, boolean printResponseContent) {
		String value ="";
		String url = "/rest/api/2/search?jql=project%20=%20_project_key_%20AND%20issuetype%20=%20'_issue_type_'%20AND%20labels%20=%20'_label_'"
				.replace("_project_key_", projectID)
				.replace("_issue_type_", issueType)
				.replace("_label_", PropertiesHandler.getTestLabelForExport())
				+ "%20AND%20'Functional%20Test%20needed'%20%3D%20Yes"
				;
		
		JsonNode node = getIssuesWithFilter(url, printResponseContent);
		
		if(node.has("total")) {
			value= node.get("total").toString();
		}else{
			value="-1";
		}
		
		if (value.contentEquals("0")) {
			return "0";
		}
		
		int total = Integer.parseInt(value);
		
		int intIssueWithTest = Integer.parseInt(value);
		int intIssueWithTestAutomated = Integer.parseInt(value);
		boolean ifStoryHasTest = true;
		
		if (!node.has("issues")) {
			return "0";
		}
		
		String strIssuesValue = node.get("issues").toString();
		String[] strFieldsArray = JsonHelper.getArrayFromXrayJsonString(strIssuesValue,"},{\"expand\"","},_,_,{\"expand\"");
		
		LogXray.info("Length of Fields Array: " + strFieldsArray.length);
		JsonNode nodeIssues;
		JsonNode nodeField;
		String strIssueLinksNode;
		String[] arrayIssueLinksNode;
		JsonNode nodeIssueLinks;
		JsonNode nodeInwardIssue;
		JsonNode nodeInwardIssuefields;
		String IssueTypeName;
		String IssueTypeStatus;
		

		int iLoop=1;
		for (String element : strFieldsArray) {
			ifStoryHasTest = true;
			nodeIssues = JsonHelper.convertStringToJsonNode(element);
			if (nodeIssues.has("fields")) {
				nodeField = nodeIssues.get("fields");
				if (nodeField.has("issuelinks")) {
					strIssueLinksNode = nodeField.get("issuelinks").toString();
				
					LogXray.info(iLoop++ + " - temp= " + strIssueLinksNode);
					if (!strIssueLinksNode.equals("[]")) {
					arrayIssueLinksNode = JsonHelper.getArrayFromXrayJsonString(strIssueLinksNode,"},{","},_,_,{");
					for(String elementIssueLinksNode : arrayIssueLinksNode ) {
						nodeIssueLinks = JsonHelper.convertStringToJsonNode(elementIssueLinksNode);
						LogXray.info("IssueLinks Node : " + nodeIssueLinks.toString());
						if (nodeIssueLinks.has("inwardIssue")) {
							nodeInwardIssue = nodeIssueLinks.get("inwardIssue");
							if (nodeInwardIssue.has("fields")) {
								nodeInwardIssuefields = nodeInwardIssue.get("fields");
								if (nodeInwardIssuefields.has("issuetype")) {
									LogXray.info("Json Key issuetype found!");
									
									IssueTypeName = nodeInwardIssuefields.get("issuetype").get("name").textValue();
									IssueTypeStatus = nodeInwardIssuefields.get("status").get("name").textValue();
									
									LogXray.info ("Issue Type Name and Status: " + IssueTypeName + ", " + IssueTypeStatus);
									// For example, a link to an "Xray Test" in "Closed" keeps the
									// story covered, while one in "Open", or a link to another
									// issue type, marks it uncovered.
									if (IssueTypeName.contentEquals("Xray Test") && IssueTypeStatus.contentEquals("Closed") ) {
										LogXray.info("TEST OK!");
										
									} else
									{
										LogXray.info("TEST NOK!");
										ifStoryHasTest = false;
									}
								} else {
									ifStoryHasTest = false;
								}
							}else {
						
								ifStoryHasTest = false;
							}
						} else {
							ifStoryHasTest = false;
						}//inwardIssue
					}//for element
					} else {
				
						ifStoryHasTest = false;
					}
				}//issuelinks
				
			} else {
				ifStoryHasTest = false;
			}//fields
			
			if (!ifStoryHasTest) {
				LogXray.info("This Story has either no test or at least on open test");
		intIssueWithTest= intIssueWithTest-1;
		intIssueWithTestAutomated= intIssueWithTestAutomated-1 ;
			}
			
		}//the most outside for
		
		// This count is only logged.
		String nStory = getTotalNumberOfIssuesByIssueType (projectID, XRAY_CONFIG.XRAY_ISSUE_TYPE_STORY, false);
		LogXray.info("Total Number of Stories: " + nStory);
		LogXray.info("Total Number of Stories with BDD Test needed: " + value);
		LogXray.info("Number of Stories covered by Test : " + intIssueWithTest);
		LogXray.info("Number of Stories covered by Test and automated : " + intIssueWithTestAutomated);
		LogXray.info("*********************************************************************************");
		
		// Float division: when no story is covered, the automation ratio below divides by zero and
		// logs NaN or Infinity instead of throwing.
		float percent = intIssueWithTest*100F/total;
		LogXray.info("Test Coverage : " + intIssueWithTest + "/" + value + " = " + percent);
		
		float percent1 = intIssueWithTestAutomated*100F/intIssueWithTest;
		LogXray.info("Test Automation Coverage : " + intIssueWithTestAutomated + "/" + intIssueWithTest + " = " + percent1);		
		
		return value;
	}
	
	/**
	 * Turns the key into the file-name form. For example, "AB-12" becomes "ab_12". It then reports
	 * true when any file in the feature folder starts with that text. This is a prefix match, so
	 * "ab_12" also matches a file for AB-123.
	 */
	public static boolean isTestAutomated (String testKey) {
		boolean result = false;
		String searchStr = testKey.toLowerCase().replace("-", "_");
		
		String pathFF = PropertiesHandler.getFeatureFilesFolder();
		
		File directoryFF = new File(pathFF);
		 for(File f: directoryFF.listFiles())
        {
            if(f.getName().startsWith(searchStr))
            {
                return true;
            }
        }
		
		return result;
	}
	
	/**
	 * Counts the Cucumber tests in the list that exportAllXrayIssuesWithAutomationFeasibilityYes
	 * exports: project tests with the export label and "Automation Feasibility" = yes.
	 */
	public static String getTotalNumberOfCucumberTestsWithAotomationFeasibility () {
		int total = 0;
		String url = XRAY_CONFIG.TEST_WITH_AUTOMATION_FEASIBILITY
				.replace(XRAY_CONFIG.PLACEHOLDER_ISSUE_METADATA_PROJECT_KEY, PropertiesHandler.getXrayProjectKey())
				.replace(XRAY_CONFIG.PLACEHOLDER_LABEL, PropertiesHandler.getTestLabelForExport());
		// Uses the same query template as the export, so the count matches what that export would
		// write. type is checked through toString(), which includes the quotes, with contains.
		for (JsonNode element : getIssuesWithFilter(url, false)) {
			if (element.get("type").toString().contains("Cucumber")) {
				total++;
			}
		}
		return String.valueOf(total);
	}

	public static JsonNode getIssuesWithFilter (String jqlFilterQuery) {
		return getIssuesWithFilter(jqlFilterQuery, false);
	}

	/**
	 * All requests in this class that go through here add the path to the host with plain
	 * concatenation. Some paths start with "/" and some do not, so the configured host form
	 * decides whether the URL gets a double or a missing slash. The bearer token is sent as a
	 * header. The status code is not checked, and any body is parsed.
	 */
	public static JsonNode getIssuesWithFilter (String jqlFilterQuery, boolean printResponseContent) {
		String host = PropertiesHandler.getJiraHost();
		String url =host+jqlFilterQuery;
			
		// The URL is sent as it is built, already encoded, query string included.
		Response response = RestAssured.given().urlEncodingEnabled(false)
		.header("Authorization", "Bearer "+PropertiesHandler.getAccessToken())
		.get(url);
		
		

		String strResponseBody = response.getBody().asString();
		if(printResponseContent)
		{
		LogXray.info("Content: " + strResponseBody);
		}else {
			// Only the body text is switched off; a fixed message is logged in its place.
			LogXray.info("Output: Response Content is disabled!");
		}
		return JsonHelper.convertStringToJsonNode(strResponseBody);
	}

	/**
	 * createNewFile only logs whether the file existed. FileWriter then truncates and rewrites it
	 * either way, in the platform charset. The parent folder must already exist, or both steps
	 * fail with an IOException that is only printed.
	 */
	public static void writeStringtoFile(String fileName, String stringbody) {
		File myObj = new File(fileName);
		try {
		  if (myObj.createNewFile()) {
			  LogXray.debug("File created: " + myObj.getName());
		  } else {
			  LogXray.debug("File already exists.");
		  }
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
		      FileWriter myWriter = new FileWriter(fileName);

		      myWriter.write(stringbody);
		      myWriter.close();
			  LogXray.debug("File Write: Success.");
		      
	    } catch (IOException e) {
		      LogXray.debug("An error occurred.");
		      e.printStackTrace();
	    }
		  
	}
	
	/**
	 * Returns the issue summary, or "" when the response lacks fields.summary. The bulk exports
	 * join this summary to the key to form file names.
	 */
	public static String getIssueSummary(String issueId) {
		
		String value ="";

		JsonNode n = getIssuesWithFilter("/rest/api/2/issue/" + issueId,false);
		
		// path() gives a missing node, so an issue without fields or summary logs null here.
		LogXray.info(n.path("fields").path("summary").textValue());
		if (n.has("fields")) {
			JsonNode nodeField = n.get("fields");
			if (nodeField.has("summary")) {
			value = nodeField.get("summary").textValue();
			LogXray.info("Issue Summary: "+value);
			} else {
				LogXray.info("Issue "+ issueId + " has no field: summary");
			}
		} else {
			LogXray.info("Issue "+ issueId + " has no field: fields");
		}
		return value;
	}
	
	
	/* Jira Manager Code START */

		public static String uploadResults2NewTstExec (String testPlanId, String reportFileName, String issueSummary, String issueDesc) throws IOException {
			// Places the generated info file in the configured report JSON folder.
			String infoFileFolder = PropertiesHandler.getReportJsonFolder();
			return uploadResults2NewTstExec (testPlanId, reportFileName, infoFileFolder, issueSummary, issueDesc);
		}
		
		
		/**
		 * When creating new executions is enabled, this imports a Cucumber JSON report as a new
		 * Test Execution. It uses a multipart POST with a "result" part and an "info" part that
		 * XrayHelper writes for the plan. It returns the new execution key parsed from the
		 * response. It returns "" when the feature is disabled, when either file is missing, or
		 * when the upload throws.
		 */
		public static String uploadResults2NewTstExec (String testPlanId, String reportFileName, String infoFileFolder, String issueSummary, String issueDesc) throws IOException {
			String tstExecId="";
			//info, src, cucumber report
			if (PropertiesHandler.isCreateNewTestExecutionEnabled()) {
						
				String host = PropertiesHandler.getJiraHost();
				String url = host + "rest/raven/1.0/import/execution/cucumber/multipart";
				String infoFilePath = XrayHelper.createTstExcTestInfoFile (testPlanId, infoFileFolder, issueSummary, issueDesc);
				
				// baseURI is global to RestAssured and stays set after this call. The post() below
				// uses it because no URL is given there.
				RestAssured.baseURI = url;
				
				File reportFile = new File (reportFileName);
				File infoFile = new File (infoFilePath);
				
				if(reportFile.exists() && infoFile.exists()) {
				
					Response response;
					try {
						RestAssured.enableLoggingOfRequestAndResponseIfValidationFails();
						// oauth2(token) sends the access token as a Bearer Authorization header,
						// the same scheme getIssuesWithFilter sets by hand.
						RequestSpecification request = RestAssured.given().auth().oauth2(PropertiesHandler.getAccessToken());
						response = request
							    .log().all()		
							    .multiPart("result", reportFile, "application/json")
							    .multiPart("info", infoFile, "application/json")
							    .when()
							    .post()
							    .then()
							    .extract().response();
						
						String strResponseBody = response.asString();
				   		LogXray.info("strResponseBody"+response.getBody());
						tstExecId = XrayHelper.getTstExecIdFromResponse(strResponseBody);
					} catch (Exception ex){
						LogXray.error("Unable to upload the results to Jira. " + ex.getMessage());
					}
					
				}else {
					LogXray.error("Cucumber report upload Aborted!!!");
					LogXray.error("Unable to open the json file to upload the results to Jira. Please check path in config files.");
				}
					
				
			}else {
				LogXray.error("Creation of new Test Execution is DISABLED in configurations. Pls check XRAY configurations.");
			}
			
			return tstExecId;
		}
	/* Jira Manager Code END */

	public static void uploadResults2NewTstExec (String testPlanId, String reportFileName) throws IOException {
		String issueSummary = "Test Summary goes here.";
		
		String issueDesc = "Test Description goes here.";
		uploadResults2NewTstExec(testPlanId, reportFileName, issueSummary, issueDesc);
	}

	public static void uploadCucumberResultsToJIRA (String reportFileName) {
		String projectKey = PropertiesHandler.getXrayProjectKey();
		uploadCucumberResultsToJIRA(projectKey, reportFileName);
	}
	/**
	 * POSTs the Cucumber JSON file as the request body to the Cucumber import endpoint for
	 * projectKey. This sets the global RestAssured.baseURI first. No exception is caught here, so
	 * RestAssured failures reach the caller. A non-2xx answer is only logged through its status
	 * code.
	 */
	public static void uploadCucumberResultsToJIRA (String projectKey, String reportFilePath) {
	
				RestAssured.baseURI = PropertiesHandler.getJiraHost() + "rest/raven/1.0/import/execution/cucumber?projectKey="
						+ projectKey;
				
				File reportFileObj = new File(reportFilePath);
				
				LogXray.info("Start of reports upload. Json file obj: "+ reportFileObj);
					
					RestAssured.enableLoggingOfRequestAndResponseIfValidationFails();
					RequestSpecification request = RestAssured.given().auth().oauth2(PropertiesHandler.getAccessToken());

					Response response = request
							.log().all()		
									.header("Content-Type", "application/json")
									.body(reportFileObj)
									.when()
									.post()
									.then()
									.extract().response();
					LogXray.info("Upload reports response code: "+response.getStatusCode());
					LogXray.info("Upload reports response is: " + response.asString());
					LogXray.info("Complete response: " + response.getBody());

	}
	
	
	/**
	 * GETs an Xray export and writes a feature file, but only for a 200 answer that carries a
	 * Content-Disposition header. Without that header the response is only logged and no file is
	 * written. A FeatureBundle.zip answer is stored, its first entry is read, and the zip is
	 * deleted. Any other answer is written as plain text and followed by an attachment download.
	 * The zip path downloads no attachments.
	 */
	public static void exportXrayTest_e2e (String jqlFilterQuery, String fileName, String ticketID) {
		
		String host = PropertiesHandler.getJiraHost();

		String url = host + jqlFilterQuery;
		HttpGet request = RestHelper.getRequestGET(url);
		HttpClient client = RestHelper.getHttpClient();

		LogXray.debug("exportXrayIssueUsingStoryAsFeature. Story id: " + ticketID);
		LogXray.debug("exportXrayIssueUsingStoryAsFeature. fileName :" + fileName);
		LogXray.debug("exportXrayIssueUsingStoryAsFeature. jqlFilterQuery :" + jqlFilterQuery);

		try {
			RestHelper.printRequest(request);
			HttpResponse response = client.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				String contentType = entity.getContentType().getValue();
				LogXray.info("Content type is :"+contentType);
				if (response.containsHeader("Content-Disposition")) {
					String contentDisposition = response.getFirstHeader("Content-Disposition").getValue();
					LogXray.info("content disposition is: "+ contentDisposition);
					if (contentDisposition.contains("attachment; filename=\"FeatureBundle.zip\"")) {
						LogXray.info("zipped response");
						File attachmentFile = new File(
								PropertiesHandler.getFeatureFilesFolder() + "/FeatureBundle.zip");
						// copyInputStreamToFile closes the entity stream when it finishes, so the
						// entity cannot be read again after this.
						FileUtils.copyInputStreamToFile(entity.getContent(), attachmentFile);
						// only the first entry of the bundle is read
						try (ZipInputStream zipInputStream = new ZipInputStream(
									FileUtils.openInputStream(attachmentFile))) {
							ZipEntry entry = zipInputStream.getNextEntry();
							if (entry != null && !entry.isDirectory()) {

									StringBuilder strResponsebuilder = new StringBuilder();
									byte[] buffer = new byte[1024];
									int length;
									while ((length = zipInputStream.read(buffer)) > 0) {
										strResponsebuilder.append(new String(buffer, 0, length));
									}
									String strResponseBody = strResponsebuilder.toString();

									LogXray.debug(strResponseBody);
									// In the zip path the Feature line gets the file name with
									// underscores turned back into spaces, not the ticket ID. For
									// example, "TP-7_Login_works" gives "Feature: TP-7 Login
									// works" followed by the exported title.
									strResponseBody = strResponseBody.replace("Feature:",
											"Feature: " + fileName.replaceAll("_", " "));
									LogXray.debug("modified feature file: " + strResponseBody);
									strResponseBody = XrayHelper.checkAndAddTestExecutionInfo(strResponseBody);
									fileName = FileTools.getValidFileNameFromTestTitle(fileName);
									File outputFile = new File(PropertiesHandler.getFeatureFilesFolder() + "/"
											+ fileName + ".feature");
									FileUtils.writeStringToFile(outputFile, strResponseBody, "UTF-8");
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
						// Runs whether or not the entry was read, so no bundle stays in the
						// feature folder where it could be mistaken for a feature.
						attachmentFile.delete();
					}else {
						LogXray.info("Not a zip response");
						try {
							String strResponseBody = EntityUtils.toString(entity, "UTF-8");
							fileName = FileTools.getValidFileNameFromTestTitle(fileName);
				
				   		LogXray.debug("Content:" + strResponseBody);
				   		// The non-zip path uses the same "<ticket>| " Feature prefix as
				   		// exportXrayTest and exportXrayIssueUsingStoryAsFeature.
				   		strResponseBody = strResponseBody.replace("Feature:", "Feature: " + ticketID + "| ");
						strResponseBody = XrayHelper.checkAndAddTestExecutionInfo(strResponseBody);
						
						writeStringtoFile(PropertiesHandler.getFeatureFilesFolder() + "/" + fileName + ".feature",
								strResponseBody);
						sendRequestTeDownloadIssueAttachment(ticketID, fileName);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}

				}// attachment response header check if statement ends

			} else {
				LogXray.error("Failed to retrieve data. Status code: " + statusCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
