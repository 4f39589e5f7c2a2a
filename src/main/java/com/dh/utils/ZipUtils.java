package com.dh.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Every file under the folder, sub-folders included, goes into the zip under its path relative
	 * to the folder. A failure is logged.
	 */
	public static void zipFolder(String folder, String zipFile) {
		Path root = Paths.get(folder);
		// Files.walk yields the root and the folders too. Only regular files become entries, so
		// folders show up only as path prefixes.
		try (Stream<Path> walk = Files.walk(root);
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			for (Path file : files) {
				// On Windows, relativize gives backslashes. Zip entry names need '/', as in
				// "css/style.css".
				zos.putNextEntry(new ZipEntry(root.relativize(file).toString().replace("\\", "/")));
				Files.copy(file, zos);
				zos.closeEntry();
			}
			LogXray.info("Folder " + folder + " zipped into " + zipFile);
		} catch (IOException e) {
			LogXray.error("Unable to zip " + folder + ": " + e.getMessage());
		}
	}
}
