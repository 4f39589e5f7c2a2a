/*
 * Records a FAIL result for test TA-115 in the configured test execution. Start is now and finish
 * is three minutes later, both as second-precision ISO-8601 timestamps with offset.
 */
package com.dh.qa;

import com.dh.config.PropertiesHandler;
import com.dh.xray.XRAY_CONFIG;
import com.dh.xray.Xray;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class WriteResultsToXray {

	public static void main(String[] args) {
		CreateTestExecution.setLogger();

		ZonedDateTime startDateTime = ZonedDateTime.now();
		// Truncating to seconds drops fractional seconds, so the text ends in whole seconds
		// followed by the zone offset.
		String testStart =  startDateTime.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

		ZonedDateTime finishDateTime = ZonedDateTime.now();
		// Finish comes from a second now() plus three minutes, so the recorded run spans about
		// three minutes.
		finishDateTime = finishDateTime.plusMinutes(3);
		String testFinish =  finishDateTime.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);// ISO8601 standard
		
		Xray.writeResultsForSingleTest(PropertiesHandler.getXrayTestExecutionKey(), "TA-115",XRAY_CONFIG.TEST_STATUS_FAIL,testStart,testFinish);
	}

}
