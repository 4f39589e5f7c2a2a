/*
 * Sets up logging, calls TestExecution.getTestExecution, then exports the Cucumber tests from
 * Xray.
 */
package com.dh.qa;

import com.dh.xray.TestExecution;
import com.dh.xray.Xray;

public class ExportTests {

	public static void main(String[] args) {
		export();
	}
	
	public static void export(){
		CreateTestExecution.setLogger();
		TestExecution.getTestExecution();
		Xray.exportCucumberTestsFromXray();
	}

}
