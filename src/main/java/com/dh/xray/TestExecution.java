/*
 * Obtains the key of the Xray Test Execution issue that results are reported against, and reads or
 * links data on such issues through Jira's REST API. The getTestExecution overloads take the key
 * from configuration or, when creation is enabled, go through getExecKey to createNew. createNew
 * fills a JSON issue template from XRAY_CONFIG placeholders, posts it and pulls the key from the
 * reply. Field readers first resolve a field's display name to its id with getCustomFieldId, then
 * fetch the issue and read that id under fields. The HTTP and list-parsing methods print
 * IOExceptions rather than throwing them.
 */
package com.dh.xray;

import com.dh.config.PropertiesHandler;
import com.dh.rest.RestHelper;
import com.dh.utils.JsonHelper;
import com.dh.utils.LogXray;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class TestExecution {

	/**
	 * Uses the fixed default summary and description with environment "NA"; with creation
	 * disabled, the configured key is used as is.
	 */
	public static ObjTestExecution getTestExecution(){
		ObjTestExecution  objTestExecution = new ObjTestExecution();
		boolean p_create = PropertiesHandler.isCreateNewTestExecutionEnabled();
		if (p_create) {
			// With creation enabled but export type Story_as_Feature, getExecKey returns null, so
			// the key stored here is null.
			objTestExecution.setTestExecutionKey(getExecKey("Aut. Test Execution","This Test Execution Issue was created automatically by XrayTools.", "NA"));
		}
		else {
			System.out.print("test execution key=" + PropertiesHandler.getXrayTestExecutionKey());
			objTestExecution.setTestExecutionKey(PropertiesHandler.getXrayTestExecutionKey());
			System.out.print("result=" + objTestExecution.getTestExecutionKey());
		}
		return objTestExecution;
	}
	
	/**
	 * Same as the no-argument overload, but the given environment goes into the new issue's
	 * environment list.
	 */
	public static ObjTestExecution getTestExecution(String testEnvironment){
		ObjTestExecution  objTestExecution = new ObjTestExecution();
		boolean p_create = PropertiesHandler.isCreateNewTestExecutionEnabled();
		if (p_create) {
			objTestExecution.setTestExecutionKey(getExecKey("Aut. Test Execution","This Test Execution Issue was created automatically by XrayTools.", testEnvironment));
		}
		else {
			System.out.print("test execution key=" + PropertiesHandler.getXrayTestExecutionKey());
			objTestExecution.setTestExecutionKey(PropertiesHandler.getXrayTestExecutionKey());
			System.out.print("result=" + objTestExecution.getTestExecutionKey());
		}
		return objTestExecution;
	}
	
	public static ObjTestExecution getTestExecution(String issueSummary, String issueDesc, String testEnvironment){
		ObjTestExecution  objTestExecution = new ObjTestExecution();
		boolean p_create = PropertiesHandler.isCreateNewTestExecutionEnabled();
		if(p_create){
			objTestExecution.setTestExecutionKey(getExecKey(issueSummary,issueDesc,testEnvironment));
		} else{
			System.out.print("test execution key=" + PropertiesHandler.getXrayTestExecutionKey());
			objTestExecution.setTestExecutionKey(PropertiesHandler.getXrayTestExecutionKey());
			System.out.println("result=" + objTestExecution.getTestExecutionKey());
		}
		return objTestExecution;
	}
	
	/**
	 * Resolves customFieldValue, a field display name such as
	 * XRAY_CONFIG.TEST_EXECUTION_CUSTOM_FIELD_TEST_ENVIRONMENTS, to its id, then reads that field
	 * from the issue. Returns "" when the issue has no fields or lacks that field. Example: a
	 * field value of ["QA","UAT"] yields "QA".
	 */
	public static String getCustomFieldValue(String testExecKey, String customFieldValue){
		String result = "";
		String testEnvCustomId = getCustomFieldId(customFieldValue);
	
		String strNode = Xray.getJsonByServiceUrl("/rest/api/latest/issue/" + testExecKey);
		JsonNode node = JsonHelper.convertStringToJsonNode(strNode);
		if(node.has("fields")){
			JsonNode nodeFields = node.get("fields");
			if(nodeFields.has(testEnvCustomId)){
				//Текстовый контейнер в листе, поэтому нужны дополнительные действия.
				result = getTextFromJsonListValue(nodeFields.get(testEnvCustomId).toString());
				LogXray.info(customFieldValue + ": "+ result);
			}
		}
		return result;
	}
	
	/**
	 * Reads a field holding a list of objects, such as Component/s, and returns the component's
	 * name. Example: [{"name":"Core"}] is stripped to {"name":"Core"} and yields "Core"; a missing
	 * field or missing name gives "".
	 */
	public static String getComponentFieldValue(String testExecKey, String customFieldValue){
		String result = "";
		String testEnvCustomId = getCustomFieldId(customFieldValue);
	
		String strNode = Xray.getJsonByServiceUrl("/rest/api/latest/issue/" + testExecKey);
		JsonNode node = JsonHelper.convertStringToJsonNode(strNode);
		LogXray.info(node.toString());
		if(node.has("fields")){
			JsonNode nodeFields = node.get("fields");
			if(nodeFields.has(testEnvCustomId)){
				
				// Strip the enclosing array brackets to parse the component object
				String str = nodeFields.get(testEnvCustomId).toString();
				String strNodeComponent = str.substring(1, str.length() -1);
				JsonNode nodeComponent = JsonHelper.convertStringToJsonNode(strNodeComponent);
				if(nodeComponent.has("name")){
					result = nodeComponent.get("name").textValue();						
				}
			
				LogXray.info(customFieldValue + ": "+ result);
			}
		}
		return result;
	}
	
	/**
	 * Parses source as a JSON array and returns its first element as text, so ["QA","UAT"] gives
	 * "QA".
	 */
	public static String getTextFromJsonListValue(String source){
		String result = "";
		try{
			// An empty list, a null value and parse failures return an empty string.
			List<String> list = new ObjectMapper().readValue(source, List.class);
			if (list != null && !list.isEmpty()) {
				result = list.get(0).toString();
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;		
	}
	
	public  static String getExecKey(String issueSummary, String issueDescription, String testEnvironment) {
		String result = "";
		boolean p_create = PropertiesHandler.isCreateNewTestExecutionEnabled();
		// The Story_as_Feature export short-circuits before the creation flag is checked, so null
		// is returned even when creation is enabled.
		if(PropertiesHandler.getExportType().equalsIgnoreCase("Story_as_Feature")){
           return null;
		}
		// The flag is read again here, so calling this method directly still honours the
		// configuration.
		if (p_create) {
			result = createNew(issueSummary, issueDescription,testEnvironment);
		}
		else
			result = PropertiesHandler.getXrayTestExecutionKey();
		return result;
	}
	
	/**
	 * Creates a Test Execution issue and returns its key: null when the request throws an
	 * IOException, "" when the reply carries no key.
	 */
	public static String createNew(String issueSummary, String issueDescription, String testEnvironment){
		String testExecKey = null;
		String host = PropertiesHandler.getJiraHost();
		// Template fields are project key, summary, description, issue type name, responsible team
		// and a one-element environment list; each underscore token is swapped by the replace
		// chain below.
		String jiraIssueMetadata = "{\r\n    \"fields\": {\r\n       \"project\":\r\n       {\r\n          \"key\": \"_project_key_\"\r\n       },\r\n       \"summary\": \"_summary_\",\r\n       \"description\": \"_description_\",\r\n       \"issuetype\": {\r\n          \"name\": \"_issue_type_name_\"\r\n       },\r\n       \"customfield_13731\":\r\n       {\r\n          \"value\": \"_responsible_team_\"\r\n       },\r\n       \"customfield_16861\": [\"_test_environment_\"]\r\n   }\r\n}";
		// Summary and description pass through JsonStringEncoder so quotes, backslashes or line
		// breaks in them keep the JSON valid; the other values are inserted as given.
		jiraIssueMetadata = jiraIssueMetadata.replace(XRAY_CONFIG.PLACEHOLDER_ISSUE_METADATA_PROJECT_KEY, PropertiesHandler.getXrayProjectKey()).replace(XRAY_CONFIG.PLACEHOLDER_ISSUE_METADATA_SUMMARY, String.valueOf(JsonStringEncoder.getInstance().quoteAsString(issueSummary))).replace(
				XRAY_CONFIG.PLACEHOLDER_ISSUE_METADATA_DESCRIPTION, String.valueOf(JsonStringEncoder.getInstance().quoteAsString(issueDescription))).replace(XRAY_CONFIG.PLACEHOLDER_ISSUE_METADATA_RESPONSIBLE_TEAM, PropertiesHandler.getResponsibleTeam()).replace(XRAY_CONFIG.PLACEHOLDER_ISSUE_METADATA_TEST_ENVIRONMENT, 
						testEnvironment).replace(XRAY_CONFIG.PLACEHOLDER_ISSUE_METADATA_ISSUE_TYPE_NAME, XRAY_CONFIG.ISSUE_METADATA_ISSUE_TYPE_NAME_TEST_EXECUTION);
		LogXray.info(jiraIssueMetadata);
		String url = host + "/rest/api/2/issue/";
		HttpPost requestPost = RestHelper.getRequestPOST(url);
		// UTF-8, as summary and description may hold any characters.
		StringEntity params = new StringEntity(jiraIssueMetadata, ContentType.APPLICATION_JSON);
        requestPost.setHeader("Content-type", "application/json");
		requestPost.setEntity(params);
		HttpClient clientPost = RestHelper.getHttpClient();
		
		RestHelper.printPostRequest(requestPost);
		try {
			HttpResponse response = clientPost.execute(requestPost);
			String responseContent = RestHelper.getResponseContent(response);
			testExecKey = getTestExecutionKeyFromReponse(responseContent);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return testExecKey;
	}
	
	/**
	 * Links an existing Test Execution to a Test Plan via Xray's testplan endpoint by sending
	 * {"add":[testExecutionId]}; the reply is only logged.
	 */
	public static void addTestPlanToTestExecution(String testPlanId, String testExecutionId){
		String host = PropertiesHandler.getJiraHost();
		String xrayIssueToAdd = "{\r\n    \"add\": [\r\n        \"_issue_id_\"\r\n    ]\r\n}";
		
			
		xrayIssueToAdd = xrayIssueToAdd.replace(XRAY_CONFIG.PLACEHOLDER_ISSUE_ID, testExecutionId);
		LogXray.info(xrayIssueToAdd);
		String url = host + "/rest/raven/1.0/api/testplan/"+ testPlanId+"/testexecution";
		HttpPost requestPost = RestHelper.getRequestPOST(url);
		StringEntity params = null;
		try {
			params = new StringEntity(xrayIssueToAdd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // Set explicitly because the single-argument StringEntity constructor does not mark the
        // body as JSON.
        requestPost.setHeader("Content-type", "application/json");
		requestPost.setEntity(params);
		HttpClient clientPost = RestHelper.getHttpClient();
		
		RestHelper.printPostRequest(requestPost);
		try {
			HttpResponse response = clientPost.execute(requestPost);
			String responseContent = RestHelper.getResponseContent(response);
			LogXray.info(responseContent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches Jira's create-issue metadata; the reply is neither stored nor returned here.
	 */
	public static void getCreateIssueMetadata(){
		
		Xray.getJsonByServiceUrl("/rest/api/2/issue/createmeta");
		
	}
	
	/**
	 * Returns the id of the first field whose name equals fieldName exactly (case-sensitive), or
	 * "" when none matches. Each call fetches the full field list again.
	 */
	public static String getCustomFieldId(String fieldName){
		String value = "";
		String strNode = Xray.getJsonByServiceUrl("/rest/api/2/field");
		// The helper cuts the field-list reply into separate JSON strings, and one is parsed per
		// iteration; null parses are skipped.
		String[] strFieldsArray = JsonHelper.getArrayFromXrayJsonString(strNode, "}, {", "},_,_,{");
		for(String elementIssues:strFieldsArray){
			JsonNode nodeIssues = JsonHelper.convertStringToJsonNode(elementIssues);
		    if(nodeIssues != null){
		    	// The field whose name is fieldName.
		    	if((nodeIssues.has("name")) && (nodeIssues.get("name").textValue().equals(fieldName)) && (nodeIssues.has("id"))) {
		    		value = nodeIssues.get("id").textValue();
		    		break;
		    	}		    	
		    }
		}
		return value;
	}

	/**
	 * Example: a reply {"id":"10001","key":"XT-12"} yields "XT-12".
	 */
	public static String getTestExecutionKeyFromReponse(String str){
		String result = "";
		JsonNode node = JsonHelper.convertStringToJsonNode(str);
		// An error response has no key: it is logged and "" returned.
		if (node != null && node.has("key")) {
			result = node.get("key").asText();
			LogXray.info("Key: " + result);
		} else {
			LogXray.error("Key: NOT FOUND in response. Resp body: " + str);
		}
		return result;
	}
}
