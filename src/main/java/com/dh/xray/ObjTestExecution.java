/*
 * Holds the details of one test execution as strings: its key, environment, component, execution
 * date and release name. The fields are static, so all instances share them. The constructor
 * resets each field to an empty string, which clears whatever any other instance had set.
 */
package com.dh.xray;

public class ObjTestExecution {
	private static String TestExecutionKey;
	private static String TestEnvironment;
	private static String TestComponent;
	private static String ExecutionDate;
	private static String ReleaseName;

	public ObjTestExecution() {
		TestExecutionKey = "";
		TestEnvironment = "";
		TestComponent = "";
		ExecutionDate = "";
		ReleaseName = "";
	}

	public void setTestExecutionKey(String value) {
		TestExecutionKey = value;
	}

	public String getTestExecutionKey() {
		return TestExecutionKey;
	}
	
	public void setTestEnvironment(String value) {
		TestEnvironment = value;
	}

	public String getTestEnvironment() {
		return TestEnvironment;
	}
	
	public void setTestComponent(String value) {
		TestComponent = value;
	}

	public String getTestComponent() {
		return TestComponent;
	}
	
	public void setExecutionDate(String value) {
		ExecutionDate = value;
	}

	public String getExecutionDate() {
		return ExecutionDate;
	}
	
	public void setReleaseName(String value) {
		ReleaseName = value;
	}

	public String getReleaseName() {
		return ReleaseName;
	}	
	
}
