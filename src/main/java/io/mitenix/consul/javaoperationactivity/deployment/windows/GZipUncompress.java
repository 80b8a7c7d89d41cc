/*
 * Unpacks a gzip-compressed tar archive into a destination folder. It streams the file through
 * buffered, gzip and tar decoders and writes each entry under the destination by its path in the
 * archive.
 */
package io.mitenix.consul.javaoperationactivity.deployment.windows;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class GZipUncompress {

	/**
	 * Unpacks a gzip-compressed tar into the folder.
	 */
	public static void uncompressTarGZ(File tarFile, File destination) throws IOException {
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tarFile))))) {
			for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
				File file = new File(destination, entry.getName());
				if (entry.isDirectory()) file.mkdirs();
				else {
					// Parent folders are made first because a tar may list a file before its
					// directory entry, or with no directory entry at all.
					file.getParentFile().mkdirs();
					// Files.copy reads only the current entry's bytes from the tar stream, and the
					// loop then moves to the next entry. Existing files are replaced.
					Files.copy(tar, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
