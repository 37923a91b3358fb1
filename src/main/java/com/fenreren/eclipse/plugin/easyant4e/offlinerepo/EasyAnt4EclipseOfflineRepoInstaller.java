package com.fenreren.eclipse.plugin.easyant4e.offlinerepo;

import com.fenreren.eclipse.plugin.easyant4e.offlinerepo.zip.FileUnziper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;

/**
 * Extract selected repositories into the plugin storage
 *
 */
public class EasyAnt4EclipseOfflineRepoInstaller {

	/** The plugin full name. */
	private static final String PLUGIN_FULL_NAME = EasyAnt4EclipseOfflineRepoActivator.getFullName();

	/** Path inside bundle to access resources */
	private static final String BUNDLE_ENTRY_ROOT = "/";

	/** Path inside bundle to the repositories folder */
	private static final String PLUGIN_REPOSITORIES_PATH = "repositories/";

	/** Extension of repository zip files */
	private static final String REPOSITORY_FILE_EXTENSION = ".zip";
	
	/**
	 * Maps a repository name to its absolute folder path; entries are never removed, and
	 * getRepositories() hands out this same map.
	 */
	private static final Map<String, String> repositoryRegistry = new HashMap<>();
	
	private EasyAnt4EclipseOfflineRepoInstaller() {
		// this class is not meant to be instantiated
	}
	
	/**
	 * Loading this class reads the activator's full name, so the activator must be started before
	 * the first call.
	 */
	public static void checkAndInstallRepositories() throws IOException {
		// The footprint is named after the plugin full name, so a new bundle version extracts
		// again over the existing folders.
		if (needInstallation()) {
			// Extract the repositories into the destination repository.
			EasyAnt4EclipseOfflineRepoActivator plugin = EasyAnt4EclipseOfflineRepoActivator.getDefault();
			
			// Create the root destination folder
			File rootDestFolder = getDestRepositoryRootFile();
			createFolder(rootDestFolder);
			
			EasyAnt4EclipseOfflineRepoActivator.logInfo(String.format("Installing repositories in '%s'.", rootDestFolder.getAbsolutePath()));
			
			FileUnziper unziper = new FileUnziper();
			// Null when the bundle has nothing under that path.
			Enumeration<String> entryPaths = plugin.getBundle().getEntryPaths(BUNDLE_ENTRY_ROOT + PLUGIN_REPOSITORIES_PATH);
			if(entryPaths != null) {
				// List of available repositories in the plugin
				while (entryPaths.hasMoreElements()) {
					String entry = entryPaths.nextElement();
					if(entry.endsWith(REPOSITORY_FILE_EXTENSION)) {
						// Zipped repository
						File repository = new File(FileLocator.toFileURL(plugin.getBundle().getEntry(entry)).getPath());
						
						// Remove zip extension from file name
						String destRepositoryName = repository.getName().replace(REPOSITORY_FILE_EXTENSION, "");
						// replace() drops every ".zip" in the name, not only the suffix:
						// "a.zip.zip" becomes "a".
						File destFolder = new File(rootDestFolder, destRepositoryName);
						// An existing folder is reused; extraction overwrites same-named files and
						// leaves other files in place.
						createFolder(destFolder);
						
						// Unzip repository
						unziper.unzip(repository, destFolder);
						repositoryRegistry.put(destRepositoryName, destFolder.getAbsolutePath());
						EasyAnt4EclipseOfflineRepoActivator.logInfo(String.format("Repository '%s' is installed.", destRepositoryName));
					}
				}				
			}
			// Written last, so a failure part way leaves no footprint and the next call extracts
			// everything again.
			createFootprintFile();
			EasyAnt4EclipseOfflineRepoActivator.logInfo("Repository installation is complete.");
		} else {
			// The registry is rebuilt from every subdirectory of the root, whatever created it.
			listRepositories();
			EasyAnt4EclipseOfflineRepoActivator.logInfo("No need to install repositories.");
		}

	}
	
	/**
	 * Return the registry of the repositories installed (or discovered) in the bundle storage.
	 * @return the registry of the repositories installed (or discovered) in the bundle storage.
	 */
	public static Map<String, String> getRepositories() {
		return repositoryRegistry;
	}
	
	/**
	 * Check if the repositories must be installed. They have to be
	 * installed while the plugin status flag file is not present.
	 * 
	 * @return <code>true</code> if the repositories have to be installed.
	 */
	private static boolean needInstallation() {
		File destFolder = getDestRepositoryRootFile();
		File[] listFiles = destFolder.listFiles();
		if(listFiles == null) {
			return true;
		}
		// Check if the status flag file is not present
		for (File file : listFiles) {
			if (file.isFile() && file.getName().equals(PLUGIN_FULL_NAME)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Fill the {@link #repositoryRegistry} singleton if the repositories installation is already performed.
	 */
	private static void listRepositories() {
		File destFolder = getDestRepositoryRootFile();
		File[] listFiles = destFolder.listFiles();
		if(listFiles == null) {
			return;
		}
		// List all the existing repositories
		for (File file : listFiles) {
			if (file.isDirectory()) {
				repositoryRegistry.put(file.getName(), file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Create the status flag file for this plugin current revision.
	 * 
	 * @throws IOException if the file is not created.
	 */
	private static void createFootprintFile() throws IOException {
		File rootDestFolder = getDestRepositoryRootFile();
		createFolder(rootDestFolder);
		
		File fpFile = new File(rootDestFolder, PLUGIN_FULL_NAME);
		// Fails if anything with that name already exists, including a directory, which
		// needInstallation() does not count as a footprint.
		if(!fpFile.createNewFile()) {
			throw new IOException(String.format("Cannot create file '%s'.", fpFile.getAbsolutePath()));
		}
	}	
	
	/**
	 * @return the repository destination file (in the plugin bundle storage).
	 */
	public static File getDestRepositoryRootFile() {
		return EasyAnt4EclipseOfflineRepoActivator.getDefault().getBundle().getDataFile(PLUGIN_REPOSITORIES_PATH);
	}
	
	/**
	 * Create the folder (and the hierarchy).
	 * 
	 * @param folder the folder to create.
	 * @throws IOException if the folder is not created.
	 */
	private static void createFolder(File folder) throws IOException {
		if(!(folder.exists()) && !folder.mkdirs()) {
			throw new IOException(String.format("Cannot create directory '%s'.", folder.getAbsolutePath()), null);
		}
	}	
}
