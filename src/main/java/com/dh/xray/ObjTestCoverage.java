/*
 * Holds counts of tests and stories plus test plan details, and computes coverage percentages from
 * them. All fields are static, so every instance shares one set of values. The constructor resets
 * that set to zeros and empty strings, so creating a new instance clears values stored through any
 * earlier one. The static percentage methods read the same shared fields and reflect whatever the
 * setters stored last.
 */
package com.dh.xray;

import com.dh.utils.LogXray;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ObjTestCoverage {

	private static int testTotal;
	private static int automatedTestTotal;
	private static int storyTotal;
	private static int storyWithFunctionalTestTotal;
	private static String projectName;
	private static String testPlanId;
	private static String testPlanSummary;

	public ObjTestCoverage() {
		testTotal = 0;
		automatedTestTotal = 0;
		storyTotal = 0;
		storyWithFunctionalTestTotal = 0;
		projectName = "";
		testPlanId = "";
		testPlanSummary = "";
	}

	public void setTestTotal(int value) {
		testTotal = value;
	}

	public int getTestTotal() {
		return testTotal;
	}
	
	public void setAutoTestTotal(int value) {
		automatedTestTotal = value;
	}

	public int getAutoTestTotal() {
		return automatedTestTotal;
	}	

	public void setstoryTotal(int value) {
		storyTotal = value;
	}

	public int getstoryTotal() {
		return storyTotal;
	}

	public void setstoryWithFunctionalTestTotal(int value) {
		storyWithFunctionalTestTotal = value;
	}

	public int getstoryWithFunctionalTestTotal() {
		return storyWithFunctionalTestTotal;
	}
	
	public void setProjectName(String value) {
		projectName = value;
	}

	public String getProjectName() {
		return projectName;
	}	
	
	public void setTestPlanId(String value) {
		testPlanId = value;
	}

	public String getTestPlanId() {
		return testPlanId;
	}
	
	public void setTestPlanSummary(String value) {
		testPlanSummary = value;
	}

	public String getTestPlanSummary() {
		return testPlanSummary;
	}	

	public static int getTestCoverage() {
		if (storyTotal == 0) {
			LogXray.warn("Total number of stories is 0");
			return 0;
		}

		DecimalFormat df = new DecimalFormat("#");
		df.setRoundingMode(RoundingMode.CEILING);
		// The CEILING formatter rounds the percentage up: 7 stories with tests out of 9 gives
		// 77.78, returned as 78. The product is computed in int before the cast, so the count must
		// stay under about 21.4 million.
		double d = (double)(100 * storyWithFunctionalTestTotal) / storyTotal;
		return Integer.parseInt(df.format(d));
	}
	
	public static int getTestAutomationCoverage() {
		if (testTotal == 0) {
			LogXray.warn("Total number of tests is 0");
			return 0;
		}

		DecimalFormat df = new DecimalFormat("#");
		df.setRoundingMode(RoundingMode.CEILING);
		
		// Uses the same rounding: 1 automated test out of 3 gives 33.33, returned as 34.
		double d = (double)(100 * automatedTestTotal) / testTotal;
		return Integer.parseInt(df.format(d));
	}	
}
