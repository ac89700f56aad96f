/*
 * Stand-in for pd-for-android's org.puredata.core.utils.IoUtils (no registry serves libpd for
 * Android): copies a resource into a file, as the pd process can only open files.
 */
package org.puredata.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IoUtils {

	public static File extractResource(InputStream in, String filename, File directory) throws IOException {
		File file = new File(directory, filename);
		try (InputStream source = in) {
			Files.copy(source, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
