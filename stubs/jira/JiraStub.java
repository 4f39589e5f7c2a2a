/*
 * Stand-in for a Jira Server with the Xray plug-in: a small working replacement for the parts of
 * the Jira REST API (rest/api/2) and the Xray REST API (rest/raven/1.0) that the tools call. It
 * holds its issues in memory, loaded from a JSON data file, and computes every answer from them
 * and from what the client sends. Not Jira: no users, no permissions, no workflows beyond the
 * transitions of the data file.
 *
 * Start: JiraStub <port> <data file>
 */
package jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JiraStub {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final List<String> XRAY_STATUSES = Arrays.asList("TODO", "EXECUTING", "PASS", "FAIL", "ABORTED", "BLOCKED");

	private final HttpServer server;
	private final JsonNode data;
	private final Map<String, ObjectNode> issues = new LinkedHashMap<>();
	private final List<ObjectNode> links = new ArrayList<>();
	private final List<Attachment> attachments = new ArrayList<>();
	private int nextId = 20000;

	private static class Attachment {
		String id, issue, filename, created;
		byte[] content;
	}

	/** The answer to one request. */
	private static class Reply {
		int status;
		String type = "application/json;charset=UTF-8";
		String disposition;
		byte[] body = new byte[0];

		Reply(int status, Object body) {
			this.status = status;
			if (body instanceof byte[]) {
				this.body = (byte[]) body;
			} else if (body != null) {
				this.body = body.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String dataFile = args.length > 1 ? args[1] : "stubs/jira/data.json";
		start(port, dataFile);
		System.out.println("Jira/Xray stand-in listening on http://localhost:" + port + "/ with " + dataFile);
	}

	public static JiraStub start(int port, String dataFile) throws IOException {
		return new JiraStub(port, MAPPER.readTree(new File(dataFile)));
	}

	private JiraStub(int port, JsonNode data) throws IOException {
		this.data = data;
		for (JsonNode stored : data.path("issues")) {
			ObjectNode issue = stored.deepCopy();
			issue.with("xray");
			if (!issue.has("id")) {
				issue.put("id", String.valueOf(nextId++));
			}
			ObjectNode fields = (ObjectNode) issue.get("fields");
			fields.set("project", project(fields.path("project").asText()));
			fields.set("issuetype", named(fields.path("issuetype").asText()));
			fields.set("status", named(fields.path("status").asText()));
			issues.put(issue.get("key").asText(), issue);
			for (JsonNode run : issue.path("xray").path("runs")) {
				((ObjectNode) run).put("id", nextId++);
			}
		}
		for (JsonNode link : data.path("links")) {
			addLink(link.get("type").asText(), link.get("from").asText(), link.get("to").asText());
		}
		for (JsonNode stored : data.path("attachments")) {
			addAttachment(stored.get("issue").asText(), stored.get("filename").asText(), stored.get("created").asText(),
					stored.get("text").asText().getBytes(StandardCharsets.UTF_8));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(ex);
		} catch (Exception e) {
			// Every exception here becomes a 500, including an unsupported JQL clause or function.
			// Jira answers a query it cannot parse with 400 instead.
			reply = error(500, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.disposition != null) {
			ex.getResponseHeaders().set("Content-Disposition", reply.disposition);
		}
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply.body);
			}
		}
		ex.close();
	}

	private synchronized Reply route(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		// Like Tomcat: repeated slashes are one, and %2F stays part of the segment it is in. (The
		// JDK's server itself refuses a path that starts with "//"; the HTTP clients of the tools
		// collapse those slashes before sending.)
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m;
		// This stub lists all issue types of the data file under every project and ignores query
		// parameters such as projectKeys or expand. Jira filters by those parameters and lists
		// each project's own issue types.
		if (path.equals("/rest/api/2/issue/createmeta")) {
			ArrayNode projects = MAPPER.createArrayNode();
			for (JsonNode p : data.path("projects")) {
				ObjectNode project = projects.addObject().put("key", p.get("key").asText()).put("name", p.get("name").asText());
				for (JsonNode type : data.path("issueTypes")) {
					project.withArray("issuetypes").add(named(type.asText()));
				}
			}
			return json(200, MAPPER.createObjectNode().set("projects", projects));
		}
		if ((m = match("/rest/api/(?:2|latest)/issue/([^/]+)", path)) != null && method.equals("GET")) {
			// Issues are looked up by key only, so a numeric issue id gives 404 here. Jira's issue
			// path accepts either an id or a key.
			ObjectNode issue = issues.get(m.group(1));
			return issue == null ? error(404, "Issue Does Not Exist") : json(200, issueJson(issue, query.get("fields"), base(ex)));
		}
		if ((m = match("/rest/api/2/issue/([^/]+)", path)) != null && method.equals("PUT")) {
			return updateIssue(m.group(1), body);
		}
		if (path.equals("/rest/api/2/issue/") || path.equals("/rest/api/2/issue")) {
			return createIssue(body, base(ex));
		}
		// Any HTTP method reaches this branch as a request to perform a transition. A GET
		// therefore fails with 400 here, where Jira would list the transitions available for the
		// issue.
		if ((m = match("/rest/api/2/issue/([^/]+)/transitions", path)) != null) {
			return transition(m.group(1), body);
		}
		if ((m = match("/rest/api/2/issue/([^/]+)/attachments", path)) != null) {
			if (!"no-check".equals(ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
				return error(403, "XSRF check failed");
			}
			// Only one part named "file" is kept, because the map holds one entry per part name.
			// Jira attaches every file part sent in the request.
			byte[][] part = multipart(body, contentType).get("file");
			if (!issues.containsKey(m.group(1)) || part == null) {
				return error(400, "No issue " + m.group(1) + " or no file part");
			}
			Attachment a = addAttachment(m.group(1), new String(part[0], StandardCharsets.UTF_8), OffsetDateTime.now().toString(), part[1]);
			return json(200, MAPPER.createArrayNode().add(attachmentJson(a, base(ex))));
		}
		if ((m = match("/rest/api/2/attachment/([^/]+)", path)) != null && method.equals("DELETE")) {
			String id = m.group(1);
			return attachments.removeIf(a -> a.id.equals(id)) ? new Reply(204, null) : error(404, "No attachment " + id);
		}
		if ((m = match("/secure/attachment/([^/]+)/.*", path)) != null) {
			for (Attachment a : attachments) {
				if (a.id.equals(m.group(1))) {
					Reply reply = new Reply(200, a.content);
					// Content is always served as application/octet-stream, and the file name in
					// the path is ignored. Jira sends the attachment's own MIME type.
					reply.type = "application/octet-stream";
					return reply;
				}
			}
			return error(404, "No attachment " + m.group(1));
		}
		if (path.equals("/rest/api/2/field")) {
			return json(200, data.get("fields"));
		}
		if (path.equals("/rest/api/2/search")) {
			return search(query, base(ex));
		}
		if (path.equals("/rest/raven/1.0/api/test")) {
			return xrayTests(query);
		}
		if ((m = match("/rest/raven/1.0/api/testplan/([^/]+)/test", path)) != null) {
			return testsOf(m.group(1), "tests", query);
		}
		if ((m = match("/rest/raven/1.0/api/testplan/([^/]+)/testexecution", path)) != null) {
			return addExecutionsToPlan(m.group(1), body);
		}
		if ((m = match("/rest/raven/1.0/api/test/([^/]+)/testplans", path)) != null) {
			ArrayNode plans = MAPPER.createArrayNode();
			for (ObjectNode issue : issues.values()) {
				if (keys(issue.path("xray").path("tests")).contains(m.group(1))) {
					plans.addObject().put("id", issue.get("id").asText()).put("key", issue.get("key").asText());
				}
			}
			return json(200, plans);
		}
		if ((m = match("/rest/raven/1.0/api/testexec/([^/]+)/test", path)) != null) {
			return testsOf(m.group(1), "runs", query);
		}
		if (path.equals("/rest/raven/1.0/api/testrun/") || path.equals("/rest/raven/1.0/api/testrun")) {
			ObjectNode run = findRun(query.get("testExecIssueKey"), query.get("testIssueKey"));
			return run == null ? error(404, "Test run not found") : json(200, run);
		}
		if (path.equals("/rest/raven/1.0/export/test")) {
			return export(query.get("keys"));
		}
		if (path.equals("/rest/raven/1.0/import/execution")) {
			return importExecution(body, base(ex));
		}
		if (path.equals("/rest/raven/1.0/import/execution/cucumber")) {
			return importCucumber(body, null, query.get("projectKey"), base(ex));
		}
		if (path.equals("/rest/raven/1.0/import/execution/cucumber/multipart")) {
			Map<String, byte[][]> parts = multipart(body, contentType);
			if (!parts.containsKey("result")) {
				return error(400, "No result part");
			}
			return importCucumber(parts.get("result")[1], parts.containsKey("info") ? parts.get("info")[1] : null, null, base(ex));
		}
		return error(404, "No such resource: " + method + " " + path);
	}

	// ---------------------------------------------------------------- Jira issues

	private ObjectNode issueJson(ObjectNode issue, String fieldFilter, String base) {
		ObjectNode fields = issue.get("fields").deepCopy();
		String key = issue.get("key").asText();
		ArrayNode issueLinks = fields.putArray("issuelinks");
		for (ObjectNode link : links) {
			String[] names = linkNames(link.get("type").asText());
			for (String side : new String[] { "from", "to" }) {
				if (link.get(side).asText().equals(key)) {
					String other = link.get(side.equals("from") ? "to" : "from").asText();
					ObjectNode entry = issueLinks.addObject().put("id", link.get("id").asText());
					entry.putObject("type").put("name", link.get("type").asText()).put("inward", names[0]).put("outward", names[1]);
					entry.set(side.equals("from") ? "outwardIssue" : "inwardIssue", linkedIssue(issues.get(other)));
				}
			}
		}
		ArrayNode attachmentsJson = fields.putArray("attachment");
		for (Attachment a : attachments) {
			if (a.issue.equals(key)) {
				attachmentsJson.add(attachmentJson(a, base));
			}
		}
		// Only "*all" or a plain comma-separated list of names is understood. Jira's "-name"
		// exclusions and "*navigable" are taken here as literal field names, so they keep no
		// fields.
		if (fieldFilter != null && !fieldFilter.equals("*all")) {
			fields.retain(fieldFilter.split(","));
		}
		ObjectNode result = MAPPER.createObjectNode().put("expand", "renderedFields,names,schema,operations,editmeta,changelog")
				.put("id", issue.get("id").asText()).put("self", base + "rest/api/2/issue/" + issue.get("id").asText()).put("key", key);
		result.set("fields", fields);
		return result;
	}

	private ObjectNode linkedIssue(ObjectNode issue) {
		ObjectNode result = MAPPER.createObjectNode().put("id", issue.get("id").asText()).put("key", issue.get("key").asText());
		ObjectNode fields = result.putObject("fields");
		fields.set("summary", issue.get("fields").get("summary"));
		fields.set("status", issue.get("fields").get("status"));
		fields.set("issuetype", issue.get("fields").get("issuetype"));
		return result;
	}

	private Reply createIssue(byte[] body, String base) {
		JsonNode request = parse(body);
		if (request == null || !request.path("fields").isObject()) {
			return error(400, "The body is not an issue: {\"fields\":{...}}");
		}
		ObjectNode fields = request.get("fields").deepCopy();
		String projectKey = fields.path("project").path("key").asText();
		if (project(projectKey) == null) {
			return error(400, "Project " + projectKey + " does not exist");
		}
		fields.set("project", project(projectKey));
		fields.set("issuetype", named(fields.path("issuetype").path("name").asText()));
		// Every new issue starts as "Open" whatever its type. Jira takes the initial status from
		// the workflow of the project and issue type.
		fields.set("status", named("Open"));
		int number = 0;
		for (String key : issues.keySet()) {
			if (key.startsWith(projectKey + "-")) {
				number = Math.max(number, Integer.parseInt(key.substring(projectKey.length() + 1)));
			}
		}
		ObjectNode issue = MAPPER.createObjectNode().put("id", String.valueOf(nextId++)).put("key", projectKey + "-" + (number + 1));
		issue.set("fields", fields);
		issue.putObject("xray");
		issues.put(issue.get("key").asText(), issue);
		return json(201, ref(issue, base));
	}

	private Reply updateIssue(String key, byte[] body) {
		ObjectNode issue = issues.get(key);
		JsonNode request = parse(body);
		if (issue == null) {
			return error(404, "Issue Does Not Exist");
		}
		if (request == null) {
			return error(400, "The body is not JSON");
		}
		// Field values are stored exactly as sent, with no check of the field name or the shape of
		// its value. Jira rejects unknown or non-editable fields with 400.
		request.path("fields").fields().forEachRemaining(f -> ((ObjectNode) issue.get("fields")).set(f.getKey(), f.getValue()));
		for (JsonNode op : request.path("update").path("issuelinks")) {
			JsonNode add = op.path("add");
			String type = add.path("type").path("name").asText();
			String other = add.has("outwardIssue") ? add.path("outwardIssue").path("key").asText() : add.path("inwardIssue").path("key").asText();
			if (!issues.containsKey(other) || linkNames(type) == null) {
				return error(400, "Unknown issue " + other + " or link type " + type);
			}
			addLink(type, add.has("outwardIssue") ? key : other, add.has("outwardIssue") ? other : key);
		}
		return new Reply(204, null);
	}

	private Reply transition(String key, byte[] body) {
		JsonNode request = parse(body);
		String id = request == null ? "" : request.path("transition").path("id").asText();
		if (!issues.containsKey(key) || !data.path("transitions").has(id)) {
			return error(400, "Transition " + id + " is not valid for " + key);
		}
		((ObjectNode) issues.get(key).get("fields")).set("status", named(data.path("transitions").get(id).asText()));
		return new Reply(204, null);
	}

	// ---------------------------------------------------------------- JQL

	private Reply search(Map<String, String> query, String base) {
		List<ObjectNode> found = jql(query.getOrDefault("jql", ""));
		int max = Integer.parseInt(query.getOrDefault("maxResults", "50"));
		// A startAt parameter in the request is ignored and startAt is always reported as 0. A
		// client paging by startAt therefore gets the first page again, unlike in Jira.
		ObjectNode result = MAPPER.createObjectNode().put("startAt", 0).put("maxResults", max).put("total", found.size());
		ArrayNode list = result.putArray("issues");
		for (ObjectNode issue : found.subList(0, Math.min(max, found.size()))) {
			list.add(issueJson(issue, null, base));
		}
		return json(200, result);
	}

	/** Clauses joined by AND: field = value, field in (a, b), issue in function(args). */
	private List<ObjectNode> jql(String jql) {
		List<ObjectNode> result = new ArrayList<>(issues.values());
		// Only AND joins clauses here. OR, NOT, ORDER BY and operators other than = and in are not
		// supported, although Jira's JQL accepts all of them.
		for (String clause : jql.trim().isEmpty() ? new String[0] : jql.split("(?i)\\s+AND\\s+")) {
			Matcher m = Pattern.compile("(?i)\\s*issue\\s+in\\s+(\\w+)\\s*\\((.*)\\)\\s*").matcher(clause);
			if (m.matches()) {
				List<String> args = new ArrayList<>();
				for (String arg : m.group(2).split(",")) {
					args.add(unquote(arg));
				}
				List<String> keys = function(m.group(1), args);
				result.removeIf(issue -> !keys.contains(issue.get("key").asText()));
				continue;
			}
			m = Pattern.compile("(?i)\\s*(\"[^\"]+\"|'[^']+'|\\w+)\\s*(=|in)\\s*(.*)").matcher(clause);
			if (!m.matches()) {
				throw new IllegalArgumentException("Unsupported JQL clause: " + clause);
			}
			String field = fieldId(unquote(m.group(1)));
			List<String> values = new ArrayList<>();
			for (String value : m.group(2).equals("=") ? new String[] { m.group(3) } : m.group(3).replaceAll("^\\s*\\(|\\)\\s*$", "").split(",")) {
				values.add(unquote(value).toLowerCase(Locale.ROOT));
			}
			result.removeIf(issue -> {
				for (String value : texts(issue.get("fields").path(field))) {
					if (values.contains(value.toLowerCase(Locale.ROOT))) {
						return false;
					}
				}
				return !(field.equals("key") && values.contains(issue.get("key").asText().toLowerCase(Locale.ROOT)));
			});
		}
		return result;
	}

	private List<String> function(String name, List<String> args) {
		List<String> keys = new ArrayList<>();
		if (name.equalsIgnoreCase("testExecutionTests")) {
			List<String> statuses = Arrays.asList(args.size() > 1 ? args.get(1).split("\\|") : XRAY_STATUSES.toArray(new String[0]));
			for (JsonNode run : runs(args.get(0))) {
				if (statuses.contains(run.get("status").asText())) {
					keys.add(run.get("testKey").asText());
				}
			}
		} else if (name.equalsIgnoreCase("requirementsWithStatusByTestPlan")) {
			List<String> statuses = Arrays.asList(args.get(0).split("\\|"));
			List<String> planTests = keys(issues.get(args.get(1)).path("xray").path("tests"));
			Map<String, List<String>> storyStatuses = new LinkedHashMap<>();
			for (ObjectNode link : links) {
				if (link.get("type").asText().equals("Tests") && planTests.contains(link.get("from").asText())) {
					ObjectNode run = latestRun(link.get("from").asText());
					storyStatuses.computeIfAbsent(link.get("to").asText(), k -> new ArrayList<>()).add(run == null ? "TODO" : run.get("status").asText());
				}
			}
			storyStatuses.forEach((story, runStatuses) -> {
				String status = runStatuses.contains("FAIL") ? "NOK" : runStatuses.stream().allMatch("PASS"::equals) ? "OK" : "NOTRUN";
				if (statuses.contains(status)) {
					keys.add(story);
				}
			});
		} else {
			throw new IllegalArgumentException("Unsupported JQL function: " + name);
		}
		return keys;
	}

	/** A field by id, by name, or a custom field by its name, in any case. */
	private String fieldId(String name) {
		for (JsonNode field : data.path("fields")) {
			if (field.get("id").asText().equalsIgnoreCase(name) || field.get("name").asText().equalsIgnoreCase(name)) {
				return field.get("id").asText();
			}
		}
		return name.toLowerCase(Locale.ROOT);
	}

	/** The texts a field value matches: a text, an object's key, name or value, or those of an array's items. */
	private static List<String> texts(JsonNode value) {
		List<String> result = new ArrayList<>();
		for (JsonNode item : value.isArray() ? value : MAPPER.createArrayNode().add(value)) {
			for (String name : new String[] { "key", "name", "value" }) {
				if (item.has(name)) {
					result.add(item.get(name).asText());
				}
			}
			if (item.isValueNode()) {
				result.add(item.asText());
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- Xray

	private Reply xrayTests(Map<String, String> query) {
		List<ObjectNode> found;
		if (query.containsKey("keys")) {
			found = new ArrayList<>();
			for (String key : query.get("keys").split(";")) {
				if (issues.containsKey(key.trim())) {
					found.add(issues.get(key.trim()));
				}
			}
		} else {
			found = jql(query.getOrDefault("jql", ""));
		}
		ArrayNode result = MAPPER.createArrayNode();
		for (ObjectNode issue : found) {
			JsonNode xray = issue.path("xray");
			if (issue.get("fields").get("issuetype").get("name").asText().equals("Xray Test")) {
				ObjectNode test = result.addObject().put("id", issue.get("id").asText()).put("key", issue.get("key").asText())
						.put("self", "rest/api/2/issue/" + issue.get("id").asText()).put("type", xray.path("type").asText())
						.put("definition", xray.path("definition").asText());
				if (xray.has("precondition")) {
					test.set("precondition", xray.get("precondition"));
				}
			}
		}
		return json(200, result);
	}

	/** The tests of a plan (member "tests") or of an execution (member "runs"), a page at a time when a limit is given. */
	private Reply testsOf(String key, String member, Map<String, String> query) {
		ObjectNode holder = issues.get(key);
		if (holder == null) {
			return error(404, "Issue Does Not Exist");
		}
		ArrayNode result = MAPPER.createArrayNode();
		int rank = 0;
		for (JsonNode item : holder.path("xray").path(member)) {
			String testKey = member.equals("tests") ? item.asText() : item.get("testKey").asText();
			ObjectNode test = result.addObject().put("id", issues.get(testKey).get("id").asText()).put("key", testKey);
			if (member.equals("tests")) {
				ObjectNode run = latestRun(testKey);
				test.put("latestStatus", run == null ? "TODO" : run.get("status").asText());
			} else {
				test.put("status", item.get("status").asText()).put("rank", ++rank);
			}
		}
		if (query.containsKey("limit")) {
			int limit = Integer.parseInt(query.get("limit"));
			int from = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * limit;
			ArrayNode page = MAPPER.createArrayNode();
			for (int i = from; i < Math.min(from + limit, result.size()); i++) {
				page.add(result.get(i));
			}
			return json(200, page);
		}
		return json(200, result);
	}

	private Reply addExecutionsToPlan(String plan, byte[] body) {
		JsonNode request = parse(body);
		if (!issues.containsKey(plan) || request == null) {
			return error(400, "No plan " + plan + " or the body is not JSON");
		}
		for (JsonNode key : request.path("add")) {
			ObjectNode exec = issues.get(key.asText());
			if (exec == null) {
				return error(400, "No issue " + key.asText());
			}
			((ObjectNode) exec.get("fields")).putArray("customfield_21009").add(plan);
		}
		return json(200, MAPPER.createArrayNode());
	}

	private Reply export(String keys) throws IOException {
		Map<String, String> features = new LinkedHashMap<>();
		for (String key : keys == null ? new String[0] : keys.split(";")) {
			ObjectNode issue = issues.get(key.trim());
			if (issue == null) {
				continue;
			}
			String type = issue.get("fields").get("issuetype").get("name").asText();
			if (type.equals("Story")) {
				List<ObjectNode> tests = new ArrayList<>();
				for (ObjectNode link : links) {
					if (link.get("type").asText().equals("Tests") && link.get("to").asText().equals(issue.get("key").asText())) {
						tests.add(issues.get(link.get("from").asText()));
					}
				}
				features.put(issue.get("key").asText(), feature(issue, tests));
			} else if (type.equals("Xray Test")) {
				features.put(issue.get("key").asText(), feature(issue, Arrays.asList(issue)));
			} else {
				for (JsonNode item : issue.path("xray").path(type.equals("Test Plan") ? "tests" : "runs")) {
					ObjectNode test = issues.get(item.isTextual() ? item.asText() : item.get("testKey").asText());
					features.put(test.get("key").asText(), feature(test, Arrays.asList(test)));
				}
			}
		}
		if (features.isEmpty()) {
			return error(400, "No Cucumber tests or requirements found for keys " + keys);
		}
		if (features.size() == 1) {
			Map.Entry<String, String> only = features.entrySet().iterator().next();
			Reply reply = new Reply(200, only.getValue());
			reply.type = "text/plain;charset=UTF-8";
			reply.disposition = "attachment; filename=\"" + only.getKey() + ".feature\"";
			return reply;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			int i = 0;
			for (Map.Entry<String, String> feature : features.entrySet()) {
				zos.putNextEntry(new ZipEntry(++i + "_" + feature.getKey() + ".feature"));
				zos.write(feature.getValue().getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		Reply reply = new Reply(200, zip.toByteArray());
		reply.type = "application/zip";
		reply.disposition = "attachment; filename=\"FeatureBundle.zip\"";
		return reply;
	}

	/** A feature tagged with the issue's key: the tests' preconditions as its Background, then one scenario a test, tagged with its key and labels. */
	private static String feature(ObjectNode issue, List<ObjectNode> tests) {
		StringBuilder background = new StringBuilder();
		StringBuilder scenarios = new StringBuilder();
		for (ObjectNode test : tests) {
			for (JsonNode pre : test.path("xray").path("precondition")) {
				if (background.indexOf("#@" + pre.get("key").asText() + "\n") < 0) {
					background.append("\t\t#@").append(pre.get("key").asText()).append("\n\t\t").append(pre.get("condition").asText().replace("\n", "\n\t\t")).append("\n");
				}
			}
			scenarios.append("\t@").append(test.get("key").asText()).append(" ");
			for (JsonNode label : test.get("fields").path("labels")) {
				scenarios.append("@").append(label.asText()).append(" ");
			}
			scenarios.append("\n\tScenario: ").append(test.get("fields").get("summary").asText()).append("\n\t\t")
					.append(test.path("xray").path("definition").asText().replace("\n", "\n\t\t")).append("\n\n");
		}
		return "@" + issue.get("key").asText() + "\nFeature: " + issue.get("fields").get("summary").asText() + "\n\n"
				+ (background.length() > 0 ? "\tBackground:\n" + background + "\n" : "") + scenarios;
	}

	private Reply importExecution(byte[] body, String base) {
		JsonNode request = parse(body);
		ObjectNode exec = request == null ? null : issues.get(request.path("testExecutionKey").asText());
		// A request without testExecutionKey is refused with 400. Xray instead creates a new Test
		// Execution to hold the imported results.
		if (exec == null) {
			return error(400, "No test execution " + (request == null ? "" : request.path("testExecutionKey").asText()));
		}
		for (JsonNode test : request.path("tests")) {
			if (!XRAY_STATUSES.contains(test.path("status").asText()) || !issues.containsKey(test.path("testKey").asText())) {
				return error(400, "Invalid test or status: " + test);
			}
		}
		for (JsonNode test : request.path("tests")) {
			setRun(exec, (ObjectNode) test);
		}
		return json(200, MAPPER.createObjectNode().set("testExecIssue", ref(exec, base)));
	}

	private Reply importCucumber(byte[] report, byte[] info, String projectKey, String base) {
		JsonNode features = parse(report);
		JsonNode infoJson = info == null ? null : parse(info);
		if (features == null || !features.isArray() || (info != null && infoJson == null)) {
			return error(400, "The report or the info is not JSON");
		}
		List<ObjectNode> runs = new ArrayList<>();
		for (JsonNode feature : features) {
			for (JsonNode element : feature.path("elements")) {
				boolean passed = element.path("steps").size() > 0;
				for (JsonNode step : element.path("steps")) {
					passed &= step.path("result").path("status").asText().equals("passed");
				}
				for (JsonNode tag : element.path("tags")) {
					String key = tag.path("name").asText().replace("@", "");
					if (issues.containsKey(key) && issues.get(key).get("fields").get("issuetype").get("name").asText().equals("Xray Test")) {
						runs.add(MAPPER.createObjectNode().put("testKey", key).put("status", passed ? "PASS" : "FAIL"));
					}
				}
			}
		}
		ObjectNode fields = infoJson != null ? infoJson.path("fields").deepCopy() : MAPPER.createObjectNode();
		if (!fields.has("project")) {
			String key = projectKey != null ? projectKey : runs.isEmpty() ? "" : issues.get(runs.get(0).get("testKey").asText()).get("fields").get("project").get("key").asText();
			fields.putObject("project").put("key", key);
		}
		fields.put("summary", fields.path("summary").asText("Execution results " + OffsetDateTime.now()));
		fields.putObject("issuetype").put("name", "Xray Test Execution");
		Reply created = createIssue(MAPPER.createObjectNode().set("fields", fields).toString().getBytes(StandardCharsets.UTF_8), base);
		if (created.status != 201) {
			return created;
		}
		ObjectNode exec = issues.get(parse(created.body).get("key").asText());
		for (ObjectNode run : runs) {
			setRun(exec, run.put("start", OffsetDateTime.now().toString()).put("finish", OffsetDateTime.now().toString()));
		}
		return json(200, MAPPER.createObjectNode().set("testExecIssue", ref(exec, base)));
	}

	// ---------------------------------------------------------------- runs and helpers

	private JsonNode runs(String execKey) {
		ObjectNode exec = issues.get(execKey);
		return exec == null ? MAPPER.createArrayNode() : exec.path("xray").path("runs");
	}

	private ObjectNode findRun(String execKey, String testKey) {
		for (JsonNode run : runs(execKey)) {
			if (run.get("testKey").asText().equals(testKey)) {
				return ((ObjectNode) run).deepCopy().put("testExecKey", execKey);
			}
		}
		return null;
	}

	/** The run that finished last among all executions; one not yet run counts as oldest. */
	private ObjectNode latestRun(String testKey) {
		ObjectNode latest = null;
		for (String execKey : issues.keySet()) {
			ObjectNode run = findRun(execKey, testKey);
			if (run != null && (latest == null || run.path("finish").asText().compareTo(latest.path("finish").asText()) >= 0)) {
				latest = run;
			}
		}
		return latest;
	}

	private void setRun(ObjectNode exec, ObjectNode test) {
		ArrayNode runs = ((ObjectNode) exec.get("xray")).withArray("runs");
		for (JsonNode run : runs) {
			if (run.get("testKey").asText().equals(test.get("testKey").asText())) {
				((ObjectNode) run).setAll(test);
				return;
			}
		}
		runs.add(test.deepCopy().put("id", nextId++));
	}

	private void addLink(String type, String from, String to) {
		links.add(MAPPER.createObjectNode().put("id", String.valueOf(nextId++)).put("type", type).put("from", from).put("to", to));
	}

	private String[] linkNames(String type) {
		JsonNode names = data.path("linkTypes").get(type);
		return names == null ? null : new String[] { names.get(0).asText(), names.get(1).asText() };
	}

	private Attachment addAttachment(String issue, String filename, String created, byte[] content) {
		Attachment a = new Attachment();
		a.id = String.valueOf(nextId++);
		a.issue = issue;
		a.filename = filename;
		a.created = created;
		a.content = content;
		attachments.add(a);
		return a;
	}

	private static ObjectNode attachmentJson(Attachment a, String base) {
		return MAPPER.createObjectNode().put("id", a.id).put("filename", a.filename).put("created", a.created)
				.put("size", a.content.length).put("content", base + "secure/attachment/" + a.id + "/" + a.filename);
	}

	private ObjectNode project(String key) {
		for (JsonNode p : data.path("projects")) {
			if (p.get("key").asText().equals(key)) {
				return p.deepCopy();
			}
		}
		return null;
	}

	private static ObjectNode named(String name) {
		return MAPPER.createObjectNode().put("name", name);
	}

	private static ObjectNode ref(ObjectNode issue, String base) {
		return MAPPER.createObjectNode().put("id", issue.get("id").asText()).put("key", issue.get("key").asText())
				.put("self", base + "rest/api/2/issue/" + issue.get("id").asText());
	}

	private static List<String> keys(JsonNode array) {
		List<String> result = new ArrayList<>();
		array.forEach(item -> result.add(item.asText()));
		return result;
	}

	private static String base(HttpExchange ex) {
		// Self and content links are built from the request's Host header. Jira builds them from
		// its configured base URL.
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static String unquote(String value) {
		return value.trim().replaceAll("^[\"']|[\"']$", "");
	}

	private static JsonNode parse(byte[] body) {
		try {
			return MAPPER.readTree(body);
		} catch (IOException e) {
			return null;
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> result = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
			}
		}
		return result;
	}

	/** The parts of a multipart/form-data body by name: { file name, content }. */
	private static Map<String, byte[][]> multipart(byte[] body, String contentType) {
		Map<String, byte[][]> parts = new HashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!b.find()) {
			return parts;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
				continue;
			}
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
			String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			parts.put(name.group(1), new byte[][] { (file.find() ? file.group(1) : name.group(1)).getBytes(StandardCharsets.UTF_8),
					content.getBytes(StandardCharsets.ISO_8859_1) });
		}
		return parts;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Reply json(int status, JsonNode body) {
		return new Reply(status, body.toString());
	}

	private static Reply error(int status, String message) {
		ObjectNode body = MAPPER.createObjectNode();
		body.putArray("errorMessages").add(message);
		body.putObject("errors");
		return json(status, body);
	}
}
