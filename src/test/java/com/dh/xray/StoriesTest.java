/*
 * Creates stories, links issues and sends raw requests through XrayHelper and RestHelper, then
 * reads the results back from the JiraStub.
 */
package com.dh.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.LogCapture;
import com.dh.StandInTest;
import com.dh.rest.RestHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.junit.Test;

public class StoriesTest extends StandInTest {

	@Test
	public void newStoryIsCreatedWithTheFieldsSent() {
		LogCapture log = LogCapture.start();
		// Labels go in as JSON array text and the description holds quotes and a line break, so
		// the test checks that both round-trip.
		String key = XrayHelper.createNewStory("Export report", "[\"regression\", \"Story\"]", "Created by the \"tools\"\nfor the export");

		// The story goes into the TAUTO project, not the TA project the other tests use.
		assertEquals("TAUTO-2", key);
		JsonNode fields = Xray.getIssuesWithFilter("rest/api/2/issue/" + key).get("fields");
		assertEquals("Export report", fields.get("summary").asText());
		assertEquals("Story", fields.get("issuetype").get("name").asText());
		assertEquals("No", fields.get("customfield_17031").get("value").asText());
		assertEquals("Created by the \"tools\"\nfor the export", XrayHelper.getIssueDesc(key));
		// The request body is logged with CRLF line ends and three-space indents.
		assertTrue(log.toString().contains("Content: {\r\n   \"fields\":{"));
		// Labels come back as compact JSON, without the spaces they were sent with.
		assertEquals("[\"regression\",\"Story\"]", XrayHelper.getIssueLabels(key));
	}

	@Test
	public void linkIsMadeAndSeenFromBothIssuesWithTheSameKeys() {
		LogCapture log = LogCapture.start();
		// The returned text carries the HTTP status, 204.
		assertTrue(XrayHelper.issueLinksToStory("TA-103", "Tests", "inward", "TA-117").contains("204"));
		assertTrue(log.toString().contains("Content:  {\"update\""));

		// Each side of the link sees the other issue's key, with the directive flipped and the
		// same link id.
		List<Map> storyLinks = XrayHelper.getIssueLinks("TA-103");
		assertEquals(1, storyLinks.size());
		assertEquals("TA-117", storyLinks.get(0).get("linkKey"));
		assertEquals("inward", storyLinks.get(0).get("linkDirective"));
		assertEquals("Tests", storyLinks.get(0).get("linkType"));
		List<Map> testLinks = XrayHelper.getIssueLinks("TA-117");
		assertEquals("TA-103", testLinks.get(0).get("linkKey"));
		assertEquals("outward", testLinks.get(0).get("linkDirective"));
		assertEquals(storyLinks.get(0).get("linkId"), testLinks.get(0).get("linkId"));

		JsonNode issues = Xray.getIssuesWithFilter("rest/api/2/search?jql=issue%20in%20testExecutionTests(TA-300)").get("issues");
		// The map for an issue in a search result has the same keys as the one getIssueLinks
		// gives.
		List<Map> arrayBranch = XrayHelper.getIssueLinksInJsonNode("1", issues, "Tests", "outward");
		assertEquals(storyLinks.get(0).keySet(), arrayBranch.get(0).keySet());
	}

	@Test
	public void requestWithoutOrWithAStreamedBodyIsLoggedAndStillSent() throws Exception {
		// Logging a POST with no body must not fail.
		RestHelper.printPostRequest(RestHelper.getRequestPOST("http://localhost:" + jira.port() + "/rest/api/2/issue/"));
		HttpPut put = RestHelper.getRequestPUT("http://localhost:" + jira.port() + "/rest/api/2/issue/TA-101");
		put.setEntity(new InputStreamEntity(new ByteArrayInputStream("{\"fields\":{\"summary\":\"Streamed\"}}".getBytes("UTF-8")), ContentType.APPLICATION_JSON));

		// Logging the streamed body must leave it readable, as the PUT sent afterwards still
		// changes the summary.
		RestHelper.printPutRequest(put);
		RestHelper.getHttpClient().execute(put);

		assertEquals("Streamed", Xray.getIssueSummary("TA-101"));
	}

	@Test
	public void proxyClientReachesJiraThroughTheConfiguredProxy() throws Exception {
		System.setProperty("proxy_url", "localhost");
		System.setProperty("proxy_port", String.valueOf(jira.port()));

		// The .invalid host never resolves, so the 200 answer can only come through the proxy at
		// the JiraStub's port.
		HttpResponse response = RestHelper.getHttpClient1().execute(new HttpGet("http://jira.invalid/rest/api/2/issue/TA-101?fields=summary"));

		assertEquals(200, response.getStatusLine().getStatusCode());
		assertTrue(RestHelper.getResponseContent(response).contains("User can log in"));
	}
}
