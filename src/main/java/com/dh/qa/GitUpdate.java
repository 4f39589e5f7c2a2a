/*
 * Commits and pushes generated files to git by launching an external process. On Windows a new
 * console runs xraygit.bat with the project path, two folders from the properties and a commit
 * message. Elsewhere sh runs the same git steps with fixed feature-file folders. The process is
 * started and not waited for, and launch errors are only printed.
 */
package com.dh.qa;

import com.dh.config.PropertiesHandler;
import com.dh.utils.LogXray;
import com.dh.utils.OsUtils;

import java.io.IOException;

public class GitUpdate {

	public static void main(String[] args) {
		System.out.println(System.getProperty("os.name"));
	    CreateTestExecution.setLogger();
		update();
	}

	public static void update() {
		String projectPath = ".";
		if (OsUtils.isWindows()) {
			
			String pushingFolder1 = PropertiesHandler.getGitPushFolder1();
			String pushingFolder2 = PropertiesHandler.getGitPushFolder2();
			String gitCommitComment = "Auto push comment";
			// The empty quoted string is the window title that start expects, so the batch name is
			// not taken as the title.
			String strCommand = "cmd /c start "+ "\"\" xraygit.bat "+projectPath+" "+pushingFolder1+" "+pushingFolder2 + "  \"" +gitCommitComment +"\"";

			LogXray.info("Executing command: " + strCommand);
	
			try {
				// Runtime.exec splits this string on whitespace, so a folder path with spaces
				// becomes several arguments.
				Runtime.getRuntime().exec(strCommand);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			//folder to push
			String pushingFolder1 = "xraytools/temp/featurefiles";
			String pushingFolder2 = "xraytools/temp/featurefiles";
			String gitCommitComment = "Auto push comment";
			
			// There is no cmd here: sh runs the steps of xraygit.bat, given the same four arguments.
			String strCommand = "cd \"$1\"; git add \"$2\" \"$3\"; git commit -m \"$4\"; git push origin HEAD";

			LogXray.info("Executing command: " + strCommand);
	
			try {
				// Its output goes to this program's, as it outlives it.
				new ProcessBuilder("sh", "-c", strCommand, "xraygit", projectPath, pushingFolder1, pushingFolder2, gitCommitComment).inheritIO().start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
