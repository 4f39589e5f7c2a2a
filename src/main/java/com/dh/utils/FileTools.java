/*
 * Reads a text file, and turns test titles and report paths into names that can be used for files;
 * in both cases every run of non-word characters becomes one underscore.
 */
package com.dh.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

public class FileTools {

	public static String readFileContent(String path) {
		String result = "";
		try {
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			// Decodes with the platform default charset. On an IOException the empty result is
			// returned, so a failed read looks like an empty file.
			result = new String(encoded, Charset.defaultCharset());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}	

	public static String getValidFileNameFromTestTitle(String testTitle) {
		// For example, Login Test #2 becomes login_test_2.
		return testTitle.replaceAll("\\W+", "_").toLowerCase();
	}

	/**
	 * Takes the last segment after / when the path has one, otherwise after a backslash, and
	 * prefixes Zip_; for example, reports/run 1/report.html gives Zip_report_html.
	 */
	public static String getReportZipFileNameFromPath(String fullPathFileName) {		
		 Date currentDate = new Date();
		 String[] reportFileNameStr = null;
		 String reportFileName = "";
		 String reportZipFileName = "";
		 
		 try {
			 if (fullPathFileName != null) {
				 if(fullPathFileName.contains("/")) {
					 // Split with limit 0 drops trailing empty strings, so a/b/ still yields b. A
					 // path made only of separators yields an empty array, and the index -1 then
					 // falls into the catch, giving Zip__ for /.
					 reportFileNameStr = fullPathFileName.split("/", 0);
					 reportFileName = reportFileNameStr[reportFileNameStr.length - 1]; 
					 reportZipFileName = "Zip_" + reportFileName.replaceAll("\\W+", "_");
				 } else {
					 reportFileNameStr = fullPathFileName.split("\\\\", 0);
					 reportFileName = reportFileNameStr[reportFileNameStr.length - 1]; 
					 reportZipFileName = "Zip_" + reportFileName.replaceAll("\\W+", "_");
				 }
			 }
			 else
			 {
				 // A null path gets a name built from the current date text, with colons removed
				 // and spaces turned into underscores.
				 reportZipFileName = "Zip_ACME_"+ currentDate.toString().replace(":", "").replace(" ", "_");
				 
			 }
			 
		 } catch (Exception ex) {
			 reportZipFileName = "Zip_" + fullPathFileName.replaceAll("\\W+", "_");
			 LogXray.error("Report Path value is null OR Path is not in correct format : " + ex.getMessage());
		 }
		 
		 return reportZipFileName;
	}	
}
