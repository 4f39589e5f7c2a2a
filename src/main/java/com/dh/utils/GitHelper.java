/*
 * Opens a local Git repository at a fixed path with JGit and logs information about it. gitMethod
 * lists the tags of the remote named origin, logging in with the Jira username and password from
 * PropertiesHandler, and logs each tag name with its object id. openRepository only opens the
 * repository and logs its description. Both close the repository through try-with-resources and
 * print any failure instead of throwing it.
 */
package com.dh.utils;

import com.dh.config.PropertiesHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitHelper {

	public static void gitMethod() {

		try (Repository repo = new FileRepositoryBuilder().setGitDir(new File("C:/dev/temp_git_project/qa_poc/.git"))
					.build()) {

			repo.exactRef("master");

			Git git = new Git(repo);

			CredentialsProvider cp = new UsernamePasswordCredentialsProvider(PropertiesHandler.getJiraUsername(),
					PropertiesHandler.getJiraPassword());
			// Asking for tags and not heads limits the listing to tag refs; the listing fetches
			// nothing and leaves the local repository unchanged.
			Collection<Ref> remoteRefs = git.lsRemote().setCredentialsProvider(cp).setRemote("origin").setTags(true)
					.setHeads(false).call();
			for (Ref ref : remoteRefs) {
				LogXray.info(ref.getName() + " -> " + ref.getObjectId().name());
			}

		} catch (IOException | GitAPIException e) {
			e.printStackTrace();
		}
		// Logged even when the listing failed, since the catch only prints the stack trace.
		LogXray.info("END!!!");
	}

	public static void openRepository() {
		try (Repository existingRepo = new FileRepositoryBuilder().setGitDir(new File("C:/dev/temp_git_project/qa_poc/.git"))
					.build()) {
			LogXray.info(existingRepo.toString());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
