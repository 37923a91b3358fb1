package com.fenreren.eclipse.plugin.easyant4e.offlinerepo.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 
 * Class used to handle a Zip file unzipping into another folder.
 * 
 * This class does not rely on plugin features.
 *
 */
public class FileUnziper {

	/** the buffer size */
	private static final int BUFFER_SIZE = 4096;

	/** the format of the error message when the file or directory does not exist */
	private static final String ERROR_FILE_DOES_NOT_EXIST = "'%s' does not exist.";

	/** the format of the error message when the zip file is not a file */
	private static final String ERROR_NOT_VALID_FILE = "'%s' is not a file.";

	/** the format of the error message when the directory is not a directory */
	private static final String ERROR_NOT_VALID_DIRECTORY = "'%s' is not a directory.";

	/** The Zip entry names encoding. */
	private final Charset charset;

	/**
	 * Create a zip unziper with UTF-8 Zip entry names encoding.
	 */
	public FileUnziper() {
		// This only applies to names without the UTF-8 flag; flagged entries are decoded as UTF-8
		// anyway.
		this(StandardCharsets.UTF_8);
	}

	/**
	 * Create a zip unziper with the given Zip entry names encoding.
	 * @param charset the Zip entry names encoding.
	 */
	public FileUnziper(Charset charset) {
		// There is no null check; a null charset fails only when unzip() builds the
		// ZipInputStream.
		this.charset = charset;
	}

	/**
	 * Extract the content of the zip file to the given destination folder. The folder must exist.
	 * 
	 * @param zipFile the zip file to read from.
	 * @param destDir the destination directory (files and sub-folders are created from there).
	 * @throws IllegalArgumentException if the zip file or the destination directory does not exist or is not valid.
	 * @throws IOException if an I/O occurs during zip file processing.
	 */
	public void unzip(File zipFile, File destDir) throws IllegalArgumentException, IOException {
		// Both arguments are checked before any stream is opened, and bad ones raise
		// IllegalArgumentException rather than IOException.
		checkFile(zipFile);
		checkDirectory(destDir);

		URL zipFileURL = zipFile.toURI().toURL();

		String destDirAbsolutePath = destDir.getAbsolutePath();

		try (InputStream inputStream = zipFileURL.openStream(); //
				ZipInputStream zipFileStream = new ZipInputStream(inputStream, charset)) {

			ZipEntry entry = zipFileStream.getNextEntry();
			while (entry != null) {

				String entryName = entry.getName();
				File destEntryFile = new File(destDirAbsolutePath, entryName);
				// Directory entries are those whose names end with '/'.
				if (entry.isDirectory()) {
					// Create the sub-folder hierarchy
					createDirectory(destEntryFile);
				} else {
					// Re-create the folder if necessary, for all cases.
					createDirectory(destEntryFile.getParentFile());

					// Opening truncates an existing file of the same name; only this stream is
					// closed, and the zip stream stays open for the next entry.
					try (FileOutputStream fos = new FileOutputStream(destEntryFile);) {
						// Copy the current zip file
						copy(zipFileStream, fos);
					}
				}
				// Get the next zip file component.
				entry = zipFileStream.getNextEntry();
			}
		}
	}

	/**
	 * Copy the data read from the input stream to the output stream. The streams are not closed.
	 * 
	 * @param inputStream the input stream.
	 * @param outputStream the output stream.
	 * @throws IOException If an I/O error occurs
	 */
	private void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		// Allocate a buffer
		byte[] buffer = new byte[BUFFER_SIZE];
		// On a ZipInputStream, read() returns -1 at the end of the current entry, not of the
		// archive, so the loop copies a single entry.
		int readCount;

		// Read all input stream
		while ((readCount = inputStream.read(buffer)) != -1) {
			// Write into the output stream
			outputStream.write(buffer, 0, readCount);
		}
		outputStream.flush();
	}

	/**
	 * Create the given directory. No error occurring if directory already exists.
	 * 
	 * @param dir the directory to create.
	 * @throws IOException if an I/O error occurs.
	 */
	private void createDirectory(File dir) throws IOException {
		// A plain file at this path falls through and makes mkdirs() fail with an IOException.
		if (dir.exists() && dir.isDirectory()) {
			// In that case, the directory already exists.
			return;
		}
		// Try to create the sub-folders.
		if (!dir.mkdirs()) {
			throw new IOException("Cannot create directory " + dir.getAbsolutePath());
		}
	}

	/**
	 * Check that the file passed in parameter exists and is a file.
	 * 
	 * @param file the file to check.
	 * @throws IllegalArgumentException if the given file does not exist or is not a file.
	 */
	private void checkFile(File file) throws IllegalArgumentException {
		// Check at first the file existence
		if (!file.exists()) {
			// A missing file at /x/r.zip gives "'/x/r.zip' does not exist."
			throw new IllegalArgumentException(String.format(ERROR_FILE_DOES_NOT_EXIST, file.getAbsolutePath()));
		}
		// Secondly, check if the file is actually a file
		if (!file.isFile()) {
			throw new IllegalArgumentException(String.format(ERROR_NOT_VALID_FILE, file.getAbsolutePath()));
		}
	}

	/**
	 * Check that the directory passed in parameter exists and is a directory.
	 * 
	 * @param dir the directory to check.
	 * @throws IllegalArgumentException if the given directory does not exist or is not a directory.
	 */
	private void checkDirectory(File dir) throws IllegalArgumentException {
		// Check at first the directory existence
		if (!dir.exists()) {
			// This shares the file message, so a missing directory reads the same way as a missing
			// zip.
			throw new IllegalArgumentException(String.format(ERROR_FILE_DOES_NOT_EXIST, dir.getAbsolutePath()));
		}
		// Secondly, check if the directory is actually a directory
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(String.format(ERROR_NOT_VALID_DIRECTORY, dir.getAbsolutePath()));
		}
	}

}
