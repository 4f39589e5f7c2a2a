/*
 * Holds JSON request bodies as string templates whose placeholder tokens, such as _project_key_
 * and _summary_, are meant to be replaced with real values before sending. The fields are
 * package-private, so only classes in com.dh.xray can use them. Each replacement must match the
 * exact text of its token.
 */
package com.dh.xray;

/**
 * The _labels_ tokens in the story and Xray test templates sit outside quotes, so the replacement
 * must be JSON array text such as ["a","b"]. The Xray test template writes its description token
 * as _description with a trailing space.
 */
public class Templates {

	/**
	 * Holds one test result for a test execution. The key token here is _test_execution_key, with
	 * no trailing underscore, and the comment stays Successful execution whatever status is filled
	 * in.
	 */
	final static String JSON_TEST_RESULT = "{\r\n" + 
			"    \"testExecutionKey\": \"_test_execution_key\",\r\n" + 
			"    \"tests\" : [\r\n" + 
			"        {\r\n" + 
			"            \"testKey\" : \"_test_key_\",\r\n" + 
			"            \"start\" : \"_start_\",\r\n" + 
			"            \"finish\" : \"_finish_\",\r\n" + 
			"            \"comment\" : \"Successful execution\",\r\n" + 
			"            \"status\" : \"_status_\"\r\n" + 
			"        }\r\n" + 
			"     ]\r\n" + 
			"}";
	
	/**
	 * Fields for creating an issue, with tokens for project key, summary, description, issue type
	 * name, responsible team and test environment.
	 */
	final static String JIRA_ISSUE_METADATA = "{\r\n" + 
			"    \"fields\": {\r\n" + 
			"       \"project\":\r\n" + 
			"       {\r\n" + 
			"          \"key\": \"_project_key_\"\r\n" + 
			"       },\r\n" + 
			"       \"summary\": \"_summary_\",\r\n" + 
			"       \"description\": \"_description_\",\r\n" + 
			"       \"issuetype\": {\r\n" + 
			"          \"name\": \"_issue_type_name_\"\r\n" + 
			"       },\r\n" + 
			"       \"customfield_13731\":\r\n" + 
			"       {\r\n" + 
			"          \"value\": \"_responsible_team_\"\r\n"+
		    "        \"customfield_16861\": [\"_test_environment_\"]"+
			"   }\r\n" + 
			"}";
	
		/**
		 * Adds one issue id to the list under add.
		 */
		final static String JIRA_ISSUE_DATA_TO_ADD = "{\r\n" + 
				"    \"add\": [\r\n" + 
				"        \"_issue_id_\"\r\n" + 
				"    ]\r\n" + 
				"}";
		
		/**
		 * Transition body in which only the transition id is filled in.
		 */
		final static String JIRA_ISSUE_TRANSITION = "{\"transition\":{\"id\":\"_transition_id_\"}}";
		
		/**
		 * Sets the one field named by _field_name_ to the text in _description_.
		 */
		final static String JIRA_ISSUE_UPDATE = "{\"fields\":{\"_field_name_\":\"_description_\"}}";
			
		/**
		 * Replace the following:
		 * _project_key_
		 * _summary_
		 * _description_
		 * _labels_
		 */
		final static String CREATE_STORY_METADATA = "{\r\n" + 
				"   \"fields\":{\r\n" + 
				"    \"project\":\r\n" + 
				" {\r\n" + 
				"  \"key\": \"_project_key_\"\r\n" +
				"  },\r\n" + 
				"   \"summary\": \"_summary_\",\r\n" + 
				"   \"description\": \"_description_\",\r\n" +
				"  \"customfield_17031\":\r\n" +
				"\"    {\r\n" + 
				"  \"value\": \"No\"\r\n" +
				"  \"labels\":\r\n" +
				"_labels_,\r\n" + 
				"  \"issuetype\": {\r\n" +
				"  \"name\":\"Story\"\r\n" + 
				" }\r\n" +
				" }\r\n" + 
				" }";

		/**
		 * Replace the following:
		 * _project_key_
		 * _summary_
		 * _description
		 * _labels_
		 */
		final static String CREATE_XRAY_TEST_METADATA = "{\r\n" + 
				" \"fields\":{\r\n" + 
				" \"project\":\r\n" + 
				"  {\r\n" + 
				"         \"key\":\"_project_key_\"\r\n" + 
				" },\r\n" + 
				" \"summary\": \"_summary_\",\r\n" + 
				" \"description\": \"_description \",\r\n" + 
				" \"customfield_17231\":\r\n" +
				"  {\r\n" + 
				"  \"value\": \"Yes\"\r\n" +
				"   },\r\n" + 
				"  \"labels\":\r\n" +"_labels_,\r\n" + 
				"  \"issuetype\": {\r\n" +
				"  \"name\":\"Xray Test\"\r\n" + 
				"   }\r\n" + 
				"   }\r\n" + 
				" }";

		/**
		 * Replace the following:
		 * _project_key_
		 * _summary_
		 * _description_
		 * _test_plan_id_
		 */
		final static String CREATE_XRAY_TEST_EXEC_METADATA = "{\r\n" + 
				"    \"fields\": {\r\n" + 
				"    \"project\":\r\n" + 
				"  {\r\n" + 
				"    \"key\": \"_project_key_\"\r\n" +
				"   },\r\n" + 
				"    \"summary\":\"_summary_\",\r\n" +
				" \"description\":\"_description_\",\r\n" + 
				"  \"customfield_21009\":[\"_test_plan_id_\"]}"+
				"   }\r\n";

		/**
		 * Issue link body: _link_type_ names the link type, _directive_ is joined to Issue to form
		 * a key name, and _issue_like_ takes the linked issue key.
		 */
		final static String ADD_ISSUE_LINKS_METADATA = " {\"update\": {\n" + 
				" \"issue links\": [\n" + 
				" {\n" + 
				" \"add\": { \"type\":{\"name\": \"_link_type_\"},\"_directive_Issue\": {\"key\":\"_issue_like_\"}" + 
				"    }\n" + 
				"   ]\n" + 
				"   }\r\n" + 
				"   }";

}
