package com.fenreren.microej.solid;

import java.io.File;

/**
 * A folder of SOLIDs: each SOLID is the content of one file, stored as a file named by its id, the
 * lower-case hex SHA-1 of that content.
 */
public class SolidRepository {

	/** the format of the error message when the file or directory does not exist */
	private static final String ERROR_FILE_DOES_NOT_EXIST = "'%s' does not exist.";

	/** the format of the error message when the file is not a file */
	private static final String ERROR_NOT_VALID_FILE = "'%s' is not a file.";

	/** the format of the error message when the directory is not a directory */
	private static final String ERROR_NOT_VALID_DIRECTORY = "'%s' is not a directory.";

	/** the format of the error message when a SOLID is not in the repository */
	private static final String ERROR_UNKNOWN_SOLID = "SOLID '%s' is not in repository '%s'.";

	private final File directory;

	/**
	 * Create a repository on an existing folder.
	 * 
	 * @param directory the folder of SOLIDs.
	 * @throws IllegalArgumentException if the folder does not exist or is not a directory.
	 */
	public SolidRepository(File directory) throws IllegalArgumentException {
		check(directory, true);
		this.directory = directory;
	}

	/**
	 * Tell whether the repository holds the given SOLID.
	 * 
	 * @param id the SOLID id.
	 * @return <code>true</code> if the repository holds it.
	 */
	public boolean contains(String id) {
		return new File(this.directory, id).isFile();
	}

	/**
	 * Return the file of the given SOLID.
	 * 
	 * @param id the SOLID id.
	 * @return the file holding the SOLID content.
	 * @throws IllegalArgumentException if the repository does not hold the SOLID.
	 */
	public File getFile(String id) throws IllegalArgumentException {
		if (!contains(id)) {
			throw new IllegalArgumentException(String.format(ERROR_UNKNOWN_SOLID, id, this.directory.getAbsolutePath()));
		}
		return new File(this.directory, id);
	}

	/**
	 * Check that the given file exists and is a directory or a file.
	 * 
	 * @param file the file to check.
	 * @param directory <code>true</code> if it must be a directory, <code>false</code> if it must be a file.
	 * @throws IllegalArgumentException if the file does not exist or is not of the expected kind.
	 */
	public static void check(File file, boolean directory) throws IllegalArgumentException {
		if (!file.exists()) {
			throw new IllegalArgumentException(String.format(ERROR_FILE_DOES_NOT_EXIST, file.getAbsolutePath()));
		}
		if (directory && !file.isDirectory()) {
			throw new IllegalArgumentException(String.format(ERROR_NOT_VALID_DIRECTORY, file.getAbsolutePath()));
		}
		if (!directory && !file.isFile()) {
			throw new IllegalArgumentException(String.format(ERROR_NOT_VALID_FILE, file.getAbsolutePath()));
		}
	}
}
