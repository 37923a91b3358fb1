/*
 * Checks that unzip restores the files and folders of a zip under a destination folder, and that
 * bad arguments raise IllegalArgumentException with exact messages.
 */
package com.fenreren.eclipse.plugin.easyant4e.offlinerepo.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUnziperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipRestoresNestedFilesAndFolders() throws IOException {
		// The archive mixes three entries: a folder entry with no file in it, a file whose parent
		// folders have no entries of their own, and binary content.
		File zipFile = tmp.newFile("repo.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			zip.putNextEntry(new ZipEntry("empty/"));
			zip.putNextEntry(new ZipEntry("a/b/c.txt"));
			zip.write("nested".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("top.bin"));
			zip.write(new byte[] { 0, 1, 2 });
		}
		File dest = tmp.newFolder("dest");
		new FileUnziper().unzip(zipFile, dest);
		assertTrue(new File(dest, "empty").isDirectory());
		assertArrayEquals("nested".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dest, "a/b/c.txt").toPath()));
		assertArrayEquals(new byte[] { 0, 1, 2 }, Files.readAllBytes(new File(dest, "top.bin").toPath()));
	}

	@Test
	public void unzipRejectsInvalidArguments() throws IOException {
		File missing = new File(tmp.getRoot(), "missing");
		File folder = tmp.newFolder("folder");
		File zip = tmp.newFile("plain.zip");
		assertRejected(missing, folder, "'%s' does not exist.", missing);
		assertRejected(folder, folder, "'%s' is not a file.", folder);
		assertRejected(zip, missing, "'%s' does not exist.", missing);
		assertRejected(zip, zip, "'%s' is not a directory.", zip);
	}

	/**
	 * Messages carry the absolute path of the named file, in the same formats as
	 * SolidRepository.check.
	 */
	private void assertRejected(File zipFile, File destDir, String message, File named) throws IOException {
		try {
			new FileUnziper().unzip(zipFile, destDir);
			fail("no IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			assertEquals(String.format(message, named.getAbsolutePath()), e.getMessage());
		}
	}
}
