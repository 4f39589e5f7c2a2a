/*
 * Reads Jira issue data (description, labels, links) through Xray.getIssuesWithFilter, creates
 * Story issues and issue links by sending JSON to the Jira REST API, and prepares Xray
 * test-execution text and files. Request bodies are built by replacing placeholder tokens in JSON
 * text templates: summary and description are JSON-escaped, while other values go in raw. Host,
 * project key, export type and story list come from PropertiesHandler. IOExceptions from HTTP
 * calls and the file write are printed and not rethrown, so callers see null or a default value
 * instead. The export entry point first runs Xray.deleteExistingTests, then exports each
 * configured story in turn.
 */
package com.dh.xray;

import com.dh.config.PropertiesHandler;
import com.dh.rest.RestHelper;
import com.dh.utils.JsonHelper;
import com.dh.utils.LogXray;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class XrayHelper {

    private static String TEST_EXEC_TAG_STR = " @test-exec ";

    /**
     * Returns the issue's description text, or "" when the response has no fields object or no
     * description key. A description that is present but JSON null yields null, because textValue
     * returns null for non-text nodes.
     */
    public static String getIssueDesc(String issueId) {
        String value = "";
        JsonNode issueNode = Xray.getIssuesWithFilter("rest/api/2/issue/" + issueId, false);
        // Uses path() rather than get(), so a missing field logs null instead of throwing.
        LogXray.info(issueNode.path("fields").path("description").textValue());
        if (issueNode.has("fields")) {
            JsonNode nodeField = issueNode.get("fields");
            if (nodeField.has("description")) {
                value = nodeField.get("description").textValue();
                LogXray.info("Issue description: " + value);
            } else {
                LogXray.info("Issue" + issueId + " has no field:description");
            }
        } else {
            LogXray.info("Issue" + issueId + " has no field:fields");
        }
        return value;
    }

    /**
     * Returns the labels array as JSON text, for example ["ui","smoke"], or "" when absent. That
     * array text is the form createNewStory inserts verbatim as its labels value.
     */
    public static String getIssueLabels(String issueId) {
        String value = "";
        JsonNode issueNode = Xray.getIssuesWithFilter("rest/api/2/issue/" + issueId, false);
        LogXray.info(issueNode.path("fields").path("labels").textValue());


        if (issueNode.has("fields")) {
            JsonNode nodeField = issueNode.get("fields");
            if (nodeField.has("labels")) {
                // toString keeps the brackets and quotes; textValue would give null for an array
                // node.
                value = nodeField.get("labels").toString();
                LogXray.info("Issue labels: " + value);
            } else {
                LogXray.info("Issue" + issueId + " has no field: labels");
            }
        } else {
            LogXray.info("Issue" + issueId + "has no field: fields");
        }
        return value;
    }

    /**
     * Requests only the issuelinks field and flattens each link into maps built by
     * getIssueLinksInJsonNode. One link entry can carry an outwardIssue, an inwardIssue or both,
     * and each side present adds its own map tagged "outward" or "inward". Any missing level
     * yields an empty list.
     */
    public static List<Map> getIssueLinks(String issueId) {

        List<Map> issueLinksList = new ArrayList<Map>();
        String outwardLinkDirective = "outward";
        String inwardLinkDirective = "inward";

        JsonNode node = Xray.getIssuesWithFilter("rest/api/2/issue/" + issueId + "?fields=issuelinks", true);

        if (node.has("fields")) {
            JsonNode fieldsNode = node.get("fields");
            if (fieldsNode.has("issuelinks")) {
                JsonNode issueLinksNode = fieldsNode.get("issuelinks");
                if (issueLinksNode.isArray()) {
                    for (JsonNode issueLinkNode : issueLinksNode) {
                        // asText on a missing node gives "", so links without an id or type name
                        // still produce maps with empty strings.
                        String linkId = issueLinkNode.path("id").asText();
                        JsonNode typeNode = issueLinkNode.path("type");
                        String linkType = typeNode.path("name").asText();

                        if (issueLinkNode.has("outwardIssue")) {
                            JsonNode outwardIssueNode = issueLinkNode.path("outwardIssue");
                            issueLinksList.addAll(getIssueLinksInJsonNode(linkId, outwardIssueNode, linkType, outwardLinkDirective));
                        }

                        if (issueLinkNode.has("inwardIssue")) {
                            JsonNode inwardIssueNode = issueLinkNode.path("inwardIssue");
                            issueLinksList.addAll(getIssueLinksInJsonNode(linkId, inwardIssueNode, linkType, inwardLinkDirective));
                        }
                    }
                }
            }
        }
        LogXray.info("Issue" + issueId + " has following links: " + issueLinksList.toString());
        return issueLinksList;
    }

    /**
     * Builds maps with keys linkId, linkType, linkDirective and linkKey. An array node gives one
     * map per element, any other present node gives a single map, and a MissingNode gives an empty
     * list. The last parameter is stored as linkDirective whatever direction the caller passes.
     * For example, ("100", {"key":"ABC-2"}, "Relates", "inward") returns [{linkId=100,
     * linkType=Relates, linkDirective=inward, linkKey=ABC-2}].
     */
    public static List<Map> getIssueLinksInJsonNode(String linkId, JsonNode jsonNode, String linkType, String outwardLinkDirective) {
        Map issueLinkMap = new HashMap();
        List<Map> issueLinksList = new ArrayList<Map>();
        if (!jsonNode.isMissingNode()) {
            if (jsonNode.isArray()) {
                System.out.println("Is this node an Array?" + jsonNode.isArray());
                for (JsonNode outwardNode : jsonNode) {
                    // A fresh map per element is needed; reusing one map would put the same object
                    // in the list repeatedly, all showing the last key.
                    issueLinkMap = new HashMap();
                    String linkkey = outwardNode.path("key").asText();
                    issueLinkMap.put("linkId", linkId);
                    issueLinkMap.put("linkType", linkType);
                    issueLinkMap.put("linkDirective", outwardLinkDirective);
                    issueLinkMap.put("linkKey", linkkey);
                    issueLinksList.add(issueLinkMap);
                }
            } else {
                String linkkey = jsonNode.path("key").asText();
                issueLinkMap.put("linkId", linkId);
                issueLinkMap.put("linkType", linkType);
                issueLinkMap.put("linkDirective", outwardLinkDirective);
                issueLinkMap.put("linkKey", linkkey);
                issueLinksList.add(issueLinkMap);
            }
        }
        return issueLinksList;
    }


    /**
     * POSTs a new Story and returns the key read from the response by
     * TestExecution.getTestExecutionKeyFromReponse. It returns null if the request throws an
     * IOException. issueLabels must already be JSON array text, since it is inserted unquoted.
     */
    public static String createNewStory(String issueSummary, String issueLabels, String issueDescription) {
        String storyKey = null;
        String host = PropertiesHandler.getJiraHost();
        String jiraIssueMetadata = "{\r\n" +
                "   \"fields\":{\r\n" +
                "    \"project\":\r\n" +
                " {\r\n" +
                "  \"key\": \"_project_key_\"\r\n" +
                "  },\r\n" +
                "   \"summary\": \"_summary_\",\r\n" +
                "   \"description\": \"_description_\",\r\n" +
                "  \"customfield_17031\":\r\n" +
                "    {\r\n" +
                "  \"value\": \"No\"\r\n" +
                "  },\r\n" +
                "  \"labels\":\r\n" +
                "_labels_,\r\n" +
                "  \"issuetype\": {\r\n" +
                "  \"name\":\"Story\"\r\n" +
                " }\r\n" +
                " }\r\n" +
                " }";
        // The project key is fixed here. Summary and description are JSON-escaped; the labels
        // are inserted verbatim, as the JSON array text.
        String Body = jiraIssueMetadata.replace("_project_key_", "TAUTO")
                .replace("_summary_", String.valueOf(JsonStringEncoder.getInstance().quoteAsString(issueSummary)))
                .replace("_labels_", issueLabels)
                .replace("_description_", String.valueOf(JsonStringEncoder.getInstance().quoteAsString(issueDescription)));
        String url = host + "rest/api/2/issue/";
        LogXray.info(Body);
        HttpPost requestPost = RestHelper.getRequestPOST(url);
        StringEntity params = new StringEntity(Body, ContentType.APPLICATION_JSON);
        requestPost.setHeader("Content-type", "application/json");
        requestPost.setEntity(params);
        HttpClient clientPost = RestHelper.getHttpClient();
        RestHelper.printPostRequest(requestPost);
        try {
            LogXray.info(requestPost.toString());
            HttpResponse response = clientPost.execute(requestPost);
            String responseContent = RestHelper.getResponseContent(response);
            LogXray.info(responseContent);
            // Carriage returns and line feeds are stripped before the key is extracted from the
            // response.
            responseContent = responseContent.replaceAll("\\r", "");
            responseContent = responseContent.replaceAll("\\n", "");

            storyKey = TestExecution.getTestExecutionKeyFromReponse(responseContent);
            LogXray.info(storyKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return storyKey;
    }

    /**
     * Writes the test execution metadata as UTF-8 JSON to targetPath + testPlanId + "_info.json"
     * and returns that path. targetPath is concatenated as is, so it needs its own trailing
     * separator: "out/" with "P-7" gives "out/P-7_info.json". The path is returned even when the
     * write failed.
     */
    public static String createTstExcTestInfoFile(String testPlanId, String targetPath, String issueSummary, String issueDesc) throws IOException {
        String jiraIssueMetadata = "{\r\n" +
                "    \"fields\": {\r\n" +
                "    \"project\":\r\n" +
                "  {\r\n" +
                "    \"key\": \"_project_key_\"\r\n" +
                "   },\r\n" +
                "    \"summary\":\"_summary_\",\r\n" +
                " \"description\":\"_description_\",\r\n" +
                "  \"customfield_21009\":[\"_test_plan_id_\"]" +
                "}" +
                "   }\r\n";

        // The project key and test plan id are inserted without escaping, so they must not contain
        // quotes or backslashes.
        String jiraIssueMetadataStringReplaced = jiraIssueMetadata.replace("_project_key_", PropertiesHandler.getXrayProjectKey())
                .replace("_summary_", String.valueOf(JsonStringEncoder.getInstance().quoteAsString(issueSummary)))
                .replace("_test_plan_id_", testPlanId)
                .replace("_description_", String.valueOf(JsonStringEncoder.getInstance().quoteAsString(issueDesc)));
        String testInfoFileName = targetPath + testPlanId + "_info.json";
        try {
            Files.write(Paths.get(testInfoFileName), jiraIssueMetadataStringReplaced.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return testInfoFileName;
    }

    /**
     * Expects a body shaped like {"testExecIssue":{"key":"..."}}. It returns that key, or "" after
     * logging the whole body when either level is missing.
     */
    public static String getTstExecIdFromResponse(String strResponseBody) {
        String tstExecId = "";

        JsonNode response = JsonHelper.convertStringToJsonNode(strResponseBody);
        if (response.has("testExecIssue")) {
            JsonNode testExecNode = response.get("testExecIssue");
            if (testExecNode.has("key")) {
                tstExecId = testExecNode.get("key").textValue();
                LogXray.info("Test Execution Id:" + tstExecId);
            } else {
                LogXray.error("Test Execution Id: NOT FOUND in response. Resp body: " + strResponseBody);
            }
        } else {
            LogXray.error("Test Execution Id: NOT FOUND in response. Resp body: " + strResponseBody);
        }
        return tstExecId;
    }

    /**
     * Sends a PUT to the story with an update that adds one issue link. It returns the response
     * status line as text, or null if the request throws an IOException.
     */
    public static String issueLinksToStory(String storyKey, String linkType, String linkDirective, String issueToLinkKey) {
        String statusCode = null;

        String host = PropertiesHandler.getJiraHost();
        // Input JSON for Link Type
        String jiraIssueMetadata = " {\"update\": {\n" +
                " \"issuelinks\": [\n" +
                " {\n" +
                " \"add\": { \"type\":{\"name\": \"_link_type_\"},\"_directive_Issue\": {\"key\":\"_issue_link_\"}" +
                "    }\n" +
                "    }\n" +
                "   ]\n" +
                "   }\r\n" +
                "   }";
        // linkDirective fills the prefix of "_directive_Issue", so "outward" or "inward", as
        // produced by getIssueLinks, yields the outwardIssue or inwardIssue key. These values are
        // not escaped.
        String linkBody = jiraIssueMetadata.replace("_link_type_", linkType)
                .replace("_directive_", linkDirective)
                .replace("_issue_link_", issueToLinkKey);
        String url = host + "rest/api/2/issue/" + storyKey;
        LogXray.info(linkBody);
        HttpPut requestPut = RestHelper.getRequestPUT(url);
        StringEntity params = null;
        try {
            // This constructor does not take a content type, so the explicit Content-type header
            // below declares the body as JSON. If it throws, the entity stays null.
            params = new StringEntity(linkBody);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        requestPut.setHeader("Content-type", "application/json");
        requestPut.setEntity(params);
        HttpClient clientPut = RestHelper.getHttpClient();
        RestHelper.printPutRequest(requestPut);

        try {
            LogXray.info(requestPut.toString());
            HttpResponse response = clientPut.execute(requestPut);
            LogXray.info(response.getStatusLine().toString());
            // The same status line text that was logged just above.
            statusCode = String.valueOf(response.getStatusLine());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return statusCode;
    }

    public static String checkAndAddTestExecutionInfo(String strResponseBody) {
        if (PropertiesHandler.getExportType().equalsIgnoreCase("Story_as_Feature") && PropertiesHandler.getStoryAsFeatureExportIssueType().equals("test_execution")) {
            String testExecIdTag = "@" + PropertiesHandler.getXrayTestExecutionKey() + "\n";
            strResponseBody = testExecIdTag + strResponseBody;
            // Mark every known test key with the test execution tag
            for (String issueKey : Xray.tcsList) {
                String testExecTag = issueKey + TEST_EXEC_TAG_STR;
                // A key is matched only when a space follows it, so a key at the end of a line or
                // before other punctuation stays untagged.
                String issueKeyStr = issueKey + " ";
                strResponseBody = strResponseBody.replace(issueKeyStr, testExecTag);
            }
        }
        return strResponseBody;
    }

    /**
     * Clears existing tests through Xray.deleteExistingTests before the loop, then exports each
     * comma-separated story from the properties via Xray.exportXrayIssueUsingStoryAsFeature.
     */
    public static void exportXrayIssueWithStoryAsFeatureAndOptionAsUserStory() {
        Xray.deleteExistingTests();
        String url = null;
        LogXray.info("Maximum value for export is set to: " + PropertiesHandler.getLimitforFeatureExport());
        LogXray.info("Test Plan for export is set to: " + PropertiesHandler.getXrayTestPlanKey());
        LogXray.info("Export type is selected as: " + PropertiesHandler.getStoryAsFeatureExportIssueType());
        String userStoryToExport = PropertiesHandler.getUserStories2Export();
        // An empty setting still splits into one empty entry, so the loop runs once with an empty
        // ID.
        String[] userStoryList = userStoryToExport.split(",");
        int totalStories = userStoryList.length;
        int storyCount = 0;

        for (String userStoryId : userStoryList) {
            storyCount++;
            // Trimming lets the list be written as "ABC-1, ABC-2".
            userStoryId = userStoryId.trim();
            LogXray.debug("------------------------------------------------------------------");
            LogXray.info(String.format("Exporting %s of %s.", storyCount, totalStories));
            LogXray.info("Start Export for User Story : " + userStoryId);
            url = "rest/raven/1.0/export/test?keys=" + userStoryId;
            // Only the key is lowercased, and spaces in the whole result become underscores.
            // "ABC-12" with the summary "User login" gives "abc-12_User_login".
            String issueSummary = (userStoryId.toLowerCase() + "_" + Xray.getIssueSummary(userStoryId)).replace(" ", "_");
            Xray.exportXrayIssueUsingStoryAsFeature(url, issueSummary, userStoryId);
        }
    }
}
