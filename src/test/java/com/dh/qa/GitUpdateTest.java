/*
 * Runs the GitUpdate program and GitHelper against local repositories made with JGit: a bare
 * origin that receives a push, and a tagged origin whose remote tags are logged.
 */
package com.dh.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dh.LogCapture;
import com.dh.utils.GitHelper;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportedFeaturesArePushedToOrigin() throws Exception {
		File origin = tmp.newFolder("origin.git");
		// A bare repository can take a push to its current branch, which a repository with a work
		// tree refuses by default.
		Git.init().setBare(true).setDirectory(origin).call().close();
		File clone = tmp.newFolder("project");
		try (Git git = Git.init().setDirectory(clone).call()) {
			// The remote URL and user identity are saved in the clone's config so the child
			// process can commit and push without other Git settings.
			git.getRepository().getConfig().setString("remote", "origin", "url", origin.getAbsolutePath());
			git.getRepository().getConfig().setString("user", null, "name", "Xray Tools");
			git.getRepository().getConfig().setString("user", null, "email", "xraytools@localhost");
			git.getRepository().getConfig().save();
		}
		FileUtils.write(new File(clone, "xraytools/temp/featurefiles/ta_111_login.feature"), "Feature: Login\n", "UTF-8");

		// The program runs in its own JVM with the test's class path, its output going to
		// program.log and the clone as its working directory.
		ProcessBuilder program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dlogger=yes", "-Dpath_logfiles=" + tmp.newFolder("logs"),
				"com.dh.qa.GitUpdate");
		program.directory(clone).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "program.log"));
		assertEquals(0, program.start().waitFor());

		try (Repository repo = Git.open(origin).getRepository()) {
			Ref master = null;
			// Origin is polled for master up to 300 times, 100 ms apart, so for about 30 seconds,
			// before the test fails.
			for (int i = 0; i < 300 && master == null; i++) {
				Thread.sleep(100);
				master = repo.exactRef("refs/heads/master");
			}
			assertNotNull("nothing was pushed to origin", master);
			RevCommit commit = new RevWalk(repo).parseCommit(master.getObjectId());
			assertEquals("Auto push comment", commit.getFullMessage().trim());
			assertNotNull(TreeWalk.forPath(repo, "xraytools/temp/featurefiles/ta_111_login.feature", commit.getTree()));
		}
	}

	@Test
	public void remoteTagsOfTheFixedRepositoryAreLogged() throws Exception {
		File origin = tmp.newFolder("origin");
		String tagged;
		try (Git git = Git.init().setDirectory(origin).call()) {
			FileUtils.write(new File(origin, "README"), "qa\n", "UTF-8");
			git.add().addFilepattern("README").call();
			tagged = git.commit().setMessage("first").setAuthor("Xray Tools", "xraytools@localhost")
					.setCommitter("Xray Tools", "xraytools@localhost").call().getName();
			// A lightweight tag's ref points straight at the commit, so the logged id is the
			// commit name.
			git.tag().setName("v1.0").setAnnotated(false).call();
		}
		File fixed = new File("C:/dev/temp_git_project/qa_poc");
		try (Git git = Git.init().setDirectory(fixed).call()) {
			git.getRepository().getConfig().setString("remote", "origin", "url", origin.getAbsolutePath());
			git.getRepository().getConfig().save();
			// Capture starts before GitHelper runs so that its log lines are collected.
			LogCapture log = LogCapture.start();

			GitHelper.gitMethod();
			GitHelper.openRepository();

			assertTrue(log.toString().contains("refs/tags/v1.0 -> " + tagged + "\n"));
			assertTrue(log.toString().contains("qa_poc"));
		} finally {
			FileUtils.deleteDirectory(new File("C:"));
		}
	}
}
