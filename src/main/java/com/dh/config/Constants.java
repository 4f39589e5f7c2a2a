/*
 * Holds fixed relative paths to two Xray JSON templates and the default properties file
 * PropertiesHandler reads.
 */
package com.dh.config;

public class Constants {

	public static final String PATH_XRAY_ISSUE_TEMPLATE = "src/main/java/com/dh/xray/templateForCreatingIssue.json";
	
	public static final String PATH_RESULT_JSON_TEMPLATE = "src/main/java/com/dh/xray/resultTemplate.json";

	public static final String PATH_CONFIG = "src/main/resources/config.properties";
}
