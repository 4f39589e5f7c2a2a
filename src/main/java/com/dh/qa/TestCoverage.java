/*
 * Logs Xray test coverage figures for one project. main first sets the logging system properties.
 * getTestCoverageInfos then fetches an ObjTestCoverage from Xray and writes its counts and two
 * percentages through LogXray.
 */
package com.dh.qa;

import com.dh.config.PropertiesHandler;
import com.dh.config.XrayConfigurator;
import com.dh.utils.LogXray;
import com.dh.xray.ObjTestCoverage;
import com.dh.xray.Xray;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class TestCoverage {

	static XrayConfigurator xConf = new XrayConfigurator();
	
	public static void main(String[] args) throws ClientProtocolException, IOException {
		setLogger();	
		getTestCoverageInfos("TA");
	}

	
	public static void getTestCoverageInfos(String project){
		// Must run after setLogger, since the log lines below depend on the log-directory and
		// currenttime properties set there.
		ObjTestCoverage testCov = Xray.getTestAutomationCoverage(project, true);
		LogXray.info("************************************ Test Coverage **********************************");
		LogXray.info("Project Name: " + testCov.getProjectName() );
		LogXray.info("Total Number of Stories whit BDD needed: " + testCov.getstoryWithFunctionalTestTotal());
		LogXray.info("Total Number of Stories: " + testCov.getstoryTotal() );
		LogXray.info("Total Number of Tests: " + testCov.getTestTotal() ) ;
		LogXray.info("Total Number of autometed Tests: " + testCov.getAutoTestTotal());
		// Both percentages come from static methods of ObjTestCoverage, not from the testCov
		// instance fetched above.
		LogXray.info("Test Coverage: " + ObjTestCoverage.getTestCoverage()+"%");
		// The share of the tests that are automated.
		LogXray.info("Test Automation Coverage: " + ObjTestCoverage.getTestAutomationCoverage()+"%");
	    
	}


	/**
	 * Sets log-directory, creating that folder through getLogsFolder, and currenttime as
	 * day-month-year-hour-minute-second. hh is a 12-hour clock with no AM/PM marker, so runs
	 * twelve hours apart give the same stamp.
	 */
	public static void setLogger() {
		System.setProperty("log-directory", PropertiesHandler.getLogsFolder()); 
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss");
		System.setProperty("currenttime", dateFormat.format(new Date()));
		// This method only prints the state of the logger switch; it turns nothing on or off
		// itself.
		if (PropertiesHandler.isLoggerActivated()) {
			System.out.println("Logger enabled!");
		}else
			System.out.println("Logger disabled!");
	}
	
	private void addTestCoverageToReport(String reportPathName) {
		String t = "C:/dev/projects/xray/xraytools/BNP_Thu_Dec_12_17_14_22_CET_2019/OverviewDetailedReport_BNP_Thu_Dec_12_17_14_22_CET_2019-.html";
		
	}

}
