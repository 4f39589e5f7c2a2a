/*
 * Resolves named settings for the tools. Each public getter passes a fixed key to getProperty,
 * which returns a non-empty JVM system property of that name first. Otherwise it loads the
 * properties file at strConfPath afresh on every call. setConfigPath changes that file for all
 * later lookups. Some getters convert the text: the port to Integer and the flags to boolean by
 * looking for a "y", and two folder getters create the folder on disk.
 */
package com.dh.config;

import com.dh.utils.LogXray;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PropertiesHandler {
	
	/**
	 * Shared by every lookup; setConfigPath must be called before the getters for the new file to
	 * take effect.
	 */
	static String strConfPath = Constants.PATH_CONFIG; 
	
	public static void setConfigPath(String value){
		strConfPath = value;
	}
	
	private static String getProperty(String strPropertyName){
		String propVal = null;
		
			try {
				propVal = System.getProperty(strPropertyName); // a system property, when set, is taken first
				// An empty value counts as unset, so running with -Dkey= still falls through to
				// the file.
				if (propVal != null && propVal.length() > 0 ) {
					return propVal;
				}		
			}
			catch(Exception ex) {
					LogXray.warn("Exception occured in getting environment variable: " + strPropertyName);
			}
			
			// property read from file when the system property is missing
			Properties prop = new Properties();
			// The file is reread on each call, so edits show up at the next lookup; a key absent
			// from it yields null.
			try (FileInputStream in = new FileInputStream(strConfPath)) {
			prop.load(in);
			propVal = prop.getProperty(strPropertyName);
			}
			catch(Exception e) {
				// Thrown, not logged: LogXray reads its logger switch through here.
				throw new IllegalStateException("unable to find specified properties file " + strConfPath, e);
			}
		
			return propVal;
		}
	public static String getJiraHost() {
		return getProperty("jira_host");
	}

	public static String getJiraUsername() {
		return getProperty("jira_username");
	}

	public static String getJiraPassword() {
		return getProperty("jira_password");
	}

	public static String getAccessToken() {
		return getProperty("ACCESS_TOKEN");
	}

	public static String getProxyURL() {
		return getProperty("proxy_url");
	}
	
	public static String getIdsToCleanup() {
		return getProperty("issue_links_for_cleanup");
	}

	public static Integer getProxyPort() {
		
		// parseInt throws NumberFormatException when proxy_port is absent or not a whole number,
		// e.g. "80a".
		return Integer.parseInt(getProperty("proxy_port"));
	}
	
	public static String getFeatureFilesFolder() {
		return getProperty("path_featurefiles");
	}

	public static String getTestDataFolder() {
		return getProperty("path_tesedata_files");
	}
	
	public static String getXrayProjectKey() {
		return getProperty("xray_project_key");
	}
	
	public static String getReportJsonFolder() {
		return getProperty("path_report_json");
	}
	
	public static String getTP2Migrate() {
		return getProperty("terst_plan_to_migrate");
	}

	public static String getUserStories2Export() {
		return getProperty("user_story_ids");
	}
	
	public static String getTS2Migrate() {
		return getProperty("terst_set_to_migrate");
	}
	public static String getResponsibleTeam() {
		return getProperty("responsible_testing_team");
	}
	public static boolean isCreateNewTestExecutionEnabled()
	{
		// Any value holding y or Y turns the flag on, e.g. "yes" or "Y"; "no" and "true" give
		// false, and a missing key makes toLowerCase throw NullPointerException.
		if (getProperty("create_new_test_execution").toLowerCase().contains("y")) {
			return true;
		}
		return false;
	}
	public static String getXrayTestExecutionKey()
	{
		return getProperty("xray_test_execution_id");
	}
	
	public static String getXrayTestPlanKey()
	{
		return getProperty("xray_test_plan_id");
	}
	
	public static String getExportType()
	{
		return getProperty("xray_export_type");
	}
	
	public static String getXrayTestID()
	{
		return getProperty("testID");
	}
	
	public static String getTestLabelForExport()
	{
		// trim drops surrounding spaces from the label, e.g. " smoke " becomes "smoke"; a missing
		// key throws NullPointerException here.
		return getProperty("test_label_for_export").trim();
	}
	
	public static String getProjectFolder()
	{
		return getProperty("path_project");
	}
	
	public static String getKeyStorePath()
	{
		return getProperty("path_keystore");
	}
	
	public static String getKeyStorePassword()
	{
		return getProperty("keystore_password");
	}
	
	public static String getKeyPassword()
	{
		return getProperty("key_pass");
	}
	
	/**
	 * Creates the log folder, with its missing parents, if needed.
	 */
	public static String getLogsFolder()
	{
		String path = getProperty("path_logfiles");
		File folder = new File(path);
		// mkdirs also creates missing parent folders, so a nested path such as logs/run/a is built
		// in one step.
		if(!folder.exists())
			folder.mkdirs();
		
		return path;
	}
	
	public static String getHtmlReportsFolder()
	{
		return getProperty("path_report_html");
	}
	
	public static String getZipReportsFolder()
	{
		String path = getProperty("path_report_zip");
		// Same folder creation as getLogsFolder, so callers get the path whether or not it existed
		// before.
		File folder = new File(path);
		if(!folder.exists())
			folder.mkdirs();
		return path;
	}
	
	public static boolean isSavingResultsXrayActivated()
	{
		// Same "y" test as isCreateNewTestExecutionEnabled.
		if (getProperty("save_results_to_xray").toLowerCase().contains("y")) {
			return true;
		}
		return false;
	}
	
	public static boolean isXrayTools_ExportingTestActivated()
	{
		if (getProperty("export_tests_from_xray").toLowerCase().contains("y")) {
			return true;
		}
		return false;
	}

	public static boolean isLoggerActivated()
	{
		// Same "y" test; LogXray reads this switch, which is why the file error above is thrown
		// rather than logged.
		if (getProperty("logger").toLowerCase().contains("y")) {
			return true;
		}
		return false;
	}
	
	public static String getGitPushFolder1()
	{
		return getProperty("push_folder_path1");
	}
	
	public static String getGitPushFolder2()
	{
		return getProperty("push_folder_path2");
	}
	
	public static String getStoryAsFeatureExportIssueType()
	{
		return getProperty("story_as_feature_export_issue_type");
	}
	
	public static String getTestRunStatus()
	{
		return getProperty("test_run_status");
	}
	
	public static String getLimitforFeatureExport()
	{
		return getProperty("max_feature_to_export");
	}

}
