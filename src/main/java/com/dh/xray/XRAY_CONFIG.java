/*
 * Holds the string constants the xray package builds requests from: placeholder tokens, REST
 * service paths and JQL queries, issue type and field names, and test status names. Templates
 * carry tokens such as _project_key_ or _label_, which callers swap in with String.replace, as
 * createNew and addTestPlanToTestExecution do. The package-private constants are visible only
 * inside com.dh.xray, while the public ones can be read from other packages.
 */
package com.dh.xray;

public class XRAY_CONFIG {
	
	//Placeholders
	final static String PLACEHOLDER_TEST_EXECUTION_KEY = "_test_execution_key";
	final static String PLACEHOLDER_TEST_KEY = "_test_key_";
	final static String PLACEHOLDER_START = "_start_";
	final static String PLACEHOLDER_FINISH = "_finish_";
	final static String PLACEHOLDER_COMMENT = "_comment_";
	final static String PLACEHOLDER_STATUS = "_status_";
	/**
	 * Replaced by the issue id in addTestPlanToTestExecution's {"add":[...]} body.
	 */
	final static String PLACEHOLDER_ISSUE_ID = "_issue_id_";
	
	
	//Services
	final static String ISSUE_STATUS = "/rest/api/2/issue/Issue_key?fields=status";
	final static String TEST_STATUS = "/rest/raven/1.0/api/settings/teststatuses";	
	/**
	 * JQL parts are percent-encoded, with %20 as a space and %3D as =, so TESTS reads project =
	 * _project_key_ followed by a space.
	 */
	final static String TESTS = "/rest/raven/1.0/api/test?jql=project%20=%20_project_key_%20";
	
	final static String PLACEHOLDER_LABEL = "_label_";
	final static String PLACEHOLDER_TEST_PLAN_ID = "_test_plan_id_";
	
	final static String TESTS_WITH_LABEL = "/rest/raven/1.0/api/test?jql=project%20=%20_project_key_%20AND%20labels%20%3D%20_label_";
	/**
	 * Decodes to project = _project_key_ AND labels = _label_ AND "Automation Feasibility" =
	 * "yes", with %22 as a double quote.
	 */
	final static String TEST_WITH_AUTOMATION_FEASIBILITY = "/rest/raven/1.0/api/test?jql=project%20=%20_project_key_%20AND%20labels%20=%20_label_%20AND%20%22Automation%20Feasibility%22%20%3D%20%22yes%22";
	final static String STORY_AS_FEATURE ="rest/api/2/search?jql=project%20in%20(_project_key_)%20AND%20labels%20%3D%20Story%20AND%20%22Functional%20Test%20Needed%22%20%3D%20Yes%20AND%20labels%20%3D%20_labels_";
	/**
	 * %27 is a single quote, %7C a pipe and %2C a comma, so the statuses passed are
	 * 'OK|NOK|NOTRUN'.
	 */
	final static String STORY_AS_FEATURE_WITH_TEST_PLAN ="rest/api/2/search?jql=issue%20in%20requirementsWithStatusByTestPlan(%27OK%7CNOK%7CNOTRUN%27%2C%20%27_test_plan_%27)&maxResults=_max_feature_to_export_";
	final static String TESTS_IN_TEST_EXECUTION_WITH_RUN_STATUS = "rest/api/2/search?jql=issue%20in%20testExecutionTests(_test_execution_id_%2C%20%27_test_run_status_%27)&maxResults=_max_feature_to_export_";
	
	
	
	final static String TEST_PLAN_TESTS = "/rest/raven/1.0/api/testplan/_test_plan_id_/test";
	final static String TEST_PLAN_FOR_TEST = "/rest/raven/1.0/api/test/_test_key_/testplans";
	final static String TEST_RUN = "/rest/raven/1.0/api/testrun/";
	
	
	
	//Create Issue metadata placeholders
	final static String PLACEHOLDER_ISSUE_METADATA_PROJECT_KEY = "_project_key_";
	final static String PLACEHOLDER_ISSUE_METADATA_SUMMARY = "_summary_";
	final static String PLACEHOLDER_ISSUE_METADATA_DESCRIPTION = "_description_";
	final static String PLACEHOLDER_ISSUE_METADATA_LABELS = "_labels_";
	final static String PLACEHOLDER_ISSUE_METADATA_ISSUE_LINK = "_issue_link_";
	final static String PLACEHOLDER_ISSUE_METADATA_ISSUE_TYPE_NAME = "_issue_type_name_";
	final static String PLACEHOLDER_ISSUE_METADATA_LINK_TYPE = "_link_type_";
	final static String PLACEHOLDER_ISSUE_METADATA_DIRECTIVE = "_directive_";
	final static String PLACEHOLDER_ISSUE_METADATA_RESPONSIBLE_TEAM = "_responsible_team_";
	final static String PLACEHOLDER_ISSUE_METADATA_TEST_ENVIRONMENT = "_test_environment_";
	
	
	/**
	 * Issue type name sent when createNew creates a Test Execution.
	 */
	final static String ISSUE_METADATA_ISSUE_TYPE_NAME_TEST_EXECUTION = "Xray Test Execution";
	
	
	//Issue type names
	public static String XRAY_ISSUE_TYPE_STORY = "Story";
	/**
	 * The space is percent-encoded, so this form fits inside a URL.
	 */
	public static String XRAY_ISSUE_TYPE_USER_STORY = "User%20Story";
	/**
	 * Display names that TestExecution.getCustomFieldId resolves to field ids by exact name match.
	 */
	public final static String TEST_EXECUTION_CUSTOM_FIELD_TEST_ENVIRONMENTS = "Test Environments"; 
	public final static String TEST_EXECUTION_CUSTOM_FIELD_TEST_COMPONENTS = "Component/s"; 
	
	
	//Status
	public static String TEST_STATUS_TODO = "TODO";
	public final static String TEST_STATUS_PASS = "PASS";
	public static String TEST_STATUS_FAIL = "FAIL";
	public static String TEST_STATUS_EXECUTING = "EXECUTING";
	public static String TEST_STATUS_ABORTED = "ABORTED";
	public static String TEST_STATUS_BLOCKED = "BLOCKED";
}
