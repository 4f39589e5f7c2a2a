/*
 * Checks the file name helpers, JSON parsing, indenting and splitting, and folder zipping, without
 * the JiraStub.
 */
package com.dh.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dh.xray.Xray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileNamesFromTitlesAndReportPaths() {
		// The hyphen and spaces become underscores, the hash sign is dropped and the text is
		// lower-cased.
		assertEquals("ta_12_login_test_2", FileTools.getValidFileNameFromTestTitle("TA-12 Login Test #2"));
		// Only the last path segment is kept, with either separator, its dot becomes an underscore
		// and Zip_ is put in front.
		assertEquals("Zip_report_html", FileTools.getReportZipFileNameFromPath("out/reports/report.html"));
		assertEquals("Zip_report_html", FileTools.getReportZipFileNameFromPath("C:\\r\\report.html"));
		// With a null path the name still starts with Zip_ and ends in text without whitespace.
		assertTrue(FileTools.getReportZipFileNameFromPath(null).matches("Zip_ACME_\\S+"));
	}

	@Test
	public void jsonTextIsParsedIndentedAndSplit() {
		assertNull(JsonHelper.convertStringToJsonNode("<html>not json</html>"));
		assertEquals("<html>", JsonHelper.getIndentedString("<html>"));

		String indented = JsonHelper.getIndentedString("[{\"id\":\"a\",\"n\":{\"x\":1}},{\"id\":\"b\"}]");
		// The pretty printer puts "}, {" only between top-level objects, as a nested closing brace
		// is followed by a line break, so the nested n object survives and two pieces come out.
		String[] pieces = JsonHelper.getArrayFromXrayJsonString(indented, "}, {", "},_,_,{");
		assertEquals(2, pieces.length);
		assertEquals(1, JsonHelper.convertStringToJsonNode(pieces[0]).get("n").get("x").asInt());
		assertEquals("b", JsonHelper.convertStringToJsonNode(pieces[1]).get("id").asText());

		assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":{\"c\":2}}"), Xray.convertUsingAsList("{\"a\":1},{\"b\":{\"c\":2}}"));
	}

	@Test
	public void folderIsZippedWithRelativeNames() throws IOException {
		File report = tmp.newFolder("report");
		FileUtils.write(new File(report, "index.html"), "<html></html>", "UTF-8");
		FileUtils.write(new File(report, "css/style.css"), "body {}", "UTF-8");
		File zip = new File(tmp.getRoot(), "report.zip");

		ZipUtils.zipFolder(report.getPath(), zip.getPath());

		List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
				names.add(entry.getName());
			}
		}
		// Files.walk order is unspecified, so names are sorted before comparing.
		names.sort(null);
		assertArrayEquals(new String[] { "css/style.css", "index.html" }, names.toArray());
	}
}
