/*
 * Uploads one fixed report path under the HTML reports folder as an attachment to the configured
 * test execution issue.
 */
package com.dh.qa;

import com.dh.config.PropertiesHandler;
import com.dh.xray.Xray;

public class AttachHtmlReportToJiraIssue {

	public static void main(String[] args) {
		CreateTestExecution.setLogger();
		String test = "BNP_Thu_Dec_12_15_39_23_CET_2019";
		Xray.attachFileToJiraIssue(PropertiesHandler.getHtmlReportsFolder()+"/"+test, PropertiesHandler.getXrayTestExecutionKey());
	}

}
