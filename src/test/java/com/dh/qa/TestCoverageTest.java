/*
 * Checks the coverage figures Xray computes from the JiraStub data, with feature file names
 * deciding which tests count as automated.
 */
package com.dh.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.LogCapture;
import com.dh.StandInTest;
import com.dh.xray.ObjTestCoverage;
import com.dh.xray.Xray;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class TestCoverageTest extends StandInTest {

	@Test
	public void coverageOfTheProjectFollowsTheData() throws IOException {
		// TA-111 and TA-112 count as automated: a feature file is named after them.
		new File(features, "ta_111_login.feature").createNewFile();
		new File(features, "ta_112__reset.feature").createNewFile();

		ObjTestCoverage coverage = Xray.getTestAutomationCoverage("TA", true);

		assertEquals("Test Automation", coverage.getProjectName());
		assertEquals(4, coverage.getstoryTotal());
		assertEquals(3, coverage.getstoryWithFunctionalTestTotal());
		assertEquals(6, coverage.getTestTotal());
		assertEquals(2, coverage.getAutoTestTotal());
		// 3 of 4 stories with a functional test is 75; 2 of 6 tests automated is 33.3, and the
		// expected 34 shows that share is rounded up.
		assertEquals(75, ObjTestCoverage.getTestCoverage());
		assertEquals(34, ObjTestCoverage.getTestAutomationCoverage());
	}

	@Test
	public void projectWithoutStoriesGivesZero() {
		ObjTestCoverage coverage = Xray.getTestAutomationCoverage("TAUTO", false);

		assertEquals(0, coverage.getstoryTotal());
		assertEquals(0, coverage.getstoryWithFunctionalTestTotal());
		// With no stories the coverage is 0 rather than a division by zero.
		assertEquals(0, ObjTestCoverage.getTestCoverage());
	}

	@Test
	public void storyIsCoveredOnlyWhenAllItsTestsAreClosed() {
		LogCapture log = LogCapture.start();

		// TA-101 has an open test, TA-102 two closed ones, TA-103 none.
		assertEquals("3", Xray.getTotalNumberOfStoryWithBDDTest("TA", "Story", false));

		// The returned count and the logged covered count differ: three stories have tests, but
		// only one has every test closed.
		assertTrue(log.toString().contains("Total Number of Stories: 4\n"));
		assertTrue(log.toString().contains("Number of Stories covered by Test : 1\n"));
	}
}
