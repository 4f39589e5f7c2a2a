package com.dh.config;

/**
 * Holds configuration in memory, with field names matching the property keys PropertiesHandler
 * reads; nothing here reads those keys itself.
 */
public class XrayConfigurator {	
	/**
	 * Enabled by default, so useXrayConfigurator returns true until xrayConfigDisabled is called.
	 */
	private boolean useXrayConfig = true;
	/**
	 * String fields default to empty rather than null, so getters never return null unless a
	 * setter stores it.
	 */
	private String xray_test_execution_id = "";
	private String jira_host = "";
	private String xray_project_key = "";
	private String test_label_for_export = "";
	private String path_logfiles = "";
	private String path_featurefiles = "";
	private String path_tesedata_files = "";
	private String path_report_html = "";
	private String path_report_zip = "";
	/**
	 * Both switches default to off.
	 */
	private boolean export_tests_from_xray = false;
	private boolean save_results_to_xray = false;
	private String jira_username = "";
	/**
	 * Password is kept in plain text in memory.
	 */
	private String jira_password = "";
	
	/**
	 * Enables use of the configurator values.
	 */
	public void xrayConfigEnabled() {
		this.useXrayConfig = true;
	}
	/**
	 * Disables use of the configurator values.
	 */
	public void xrayConfigDisabled() {
		this.useXrayConfig = false;
	}
	/**
	 * Check if XrayConfigurator enabled.
	 * @return - Default value is true, if enabled will return true.
	 */
	public boolean useXrayConfigurator() {
		if(useXrayConfig)
			return true;
		return false;
	}
   /*==================================================================================================================================
	/* Configuration section 
	/*=================================================================================================================================*/ 
	
	/**
	 * Sets test execution id.
	 * @param value test execution key
	 */
	public void setXrayTestExecuctionId(String value) {
		this.xray_test_execution_id = value;
	}
	/**
	 * Returns test execution id.
	 */
	public String getXrayTestExecuctionId() {
		return this.xray_test_execution_id ;
	}
	/**
	 * Sets host url.
	 */
	public void setJiraHost(String value) {
		this.jira_host = value;
	}
	/**
	 * Returns host url.
	 */
	public String getJiraHost() {
		return this.jira_host;
	}
	/**
	 * Sets project key.
	 */
	public void setXrayProjectKey(String value) {
		this.xray_project_key = value;
	}
	/**
	 * Gets project key.
	 */
	public String getXrayProjectKey() {
		return this.xray_project_key;
	}
	/**
	 * Sets test label for export.
	 */
	public void setTestLabelForExport(String value) {
		this.test_label_for_export = value;
	}
	/**
	 * Gets test label for export.
	 */
	public String getTestLabelForExport() {
		return this.test_label_for_export;
	}
	/**
	 * Set path where logfile will be stored
	 */
	public void setPathLogFiles(String value) {
		this.path_logfiles = value;
	}
	/**
	 * Returns path where logfile will be stored
	 */
	public String getPathLogFiles() {
		return this.path_logfiles;
	}
	/**
	 * Sets path where feature files will be stored
	 */
	public void setPathFeatureFiles(String value) {
		this.path_featurefiles = value;
	}
	/**
	 * Returns path where feature files will be stored
	 */
	public String getPathFeatureFiles() {
		return this.path_featurefiles;
	}
	/**
	 * Sets path where testdata files will be stored
	 */
	public void setPathTestdataFiles(String value) {
		this.path_tesedata_files = value;
	}
	/**
	 * Returns path where testdata files will be stored
	 */
	public String getPathTestdataFiles() {
		return this.path_tesedata_files;
	}
	/**
	 * Sets path where html report will be stored
	 */
	public void setPathReportHtml(String value) {
		this.path_report_html = value;
	}
	/**
	 * Returns path where html report will be stored
	 */
	public String getPathReportHtml() {
		return this.path_report_html;
	}
	/**
	 * Sets path where zipped report will be stored
	 */
	public void setPathReportZip(String value) {
		this.path_report_zip = value;
	}
	/**
	 * Returns path where zipped report will be stored
	 */
	public String getPathReportZip() {
		return this.path_report_zip;
	}
	/**
	 * Sets if export should be activated
	 * @param value boolean value
	 */
	public void setExportTestsFromXray(boolean value) {
		this.export_tests_from_xray = value;
	}
	/**
	 * Gets if export is activated
	 * @return boolean value
	 */
	public boolean getExportTestsFromXray() {
		return this.export_tests_from_xray;
	}
	/**
	 * Sets if result from test execution should be uploaded to xray
	 * @param value boolean value
	 */
	public void setSaveResultsToXray(boolean value) {
		this.save_results_to_xray = value;
	}
	/**
	 * Gets if uploading of results to xray is activated
	 * @return boolean value
	 */
	public boolean getSaveResultsToXray() {
		return this.save_results_to_xray;
	}
	/**
	 * Set the username for jira login
	 */
	public void setJiraUsername(String value) {
		this.jira_username = value;
	}
	/**
	 * Gets the username for jira login
	 * @return username
	 */
	public String getJiraUsername() {
		return this.jira_username;
	}
	/**
	 * Sets the password which corresponds to the username
	 */
	public void setJiraPassword(String value) {
		this.jira_password = value;
	}   
	/**
	 * Gets the corresponding password
	 * @return password
	 */
	public String getJiraPassword() {
		return this.jira_password;
	}
}
