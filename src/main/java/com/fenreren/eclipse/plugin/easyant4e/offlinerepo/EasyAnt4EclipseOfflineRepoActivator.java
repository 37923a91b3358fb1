package com.fenreren.eclipse.plugin.easyant4e.offlinerepo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 *
 */
public class EasyAnt4EclipseOfflineRepoActivator extends AbstractUIPlugin {

	/** The plug-in id. */
	public static final String PLUGIN_ID = "com.fenreren.eclipse.plugin.easyant4e.offlinerepo";

	/** Name of the default EasyAnt offline repository*/
	public static final String DEFAULT_OFFLINE_REPO = "microej-build-repository";

	private static final String SETTINGS_FILE = "ivysettings.xml";

	/** The shared instance */
	private static EasyAnt4EclipseOfflineRepoActivator plugin;

	/**
	 * The constructor
	 */
	public EasyAnt4EclipseOfflineRepoActivator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must be set before anything else here, because logInfo goes through getDefault() and the
		// installer's static initializer calls getFullName(), which reads this field.
		plugin = this;
		logInfo("EasyAnt4EclipseOfflineRepoActivator plugin started.");

		// Check that the repositories are installed
		EasyAnt4EclipseOfflineRepoInstaller.checkAndInstallRepositories();

	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Logged before the field is cleared, because every log method dereferences getDefault()
		// and would throw NullPointerException afterwards.
		logInfo("Stoping EasyAnt4EclipseOfflineRepoActivator...");
		plugin = null;
		super.stop(context);
	}

	/**
	 * Return the plugin full name, like the following:
	 * <code>com.plugin.name-major.minor.bugfix.qualifier</code>.
	 * 
	 * @return the plugin full name.
	 */
	public static String getFullName() {
		// Throws NullPointerException when called before start() or after stop(), because plugin
		// is then null.
		Bundle b = plugin.getBundle();

		// A null symbolic name becomes "null"; e.g. name "a.b" and version 1.2.3.q give
		// "a.b-1.2.3.q".
		return new StringBuilder(String.valueOf(b.getSymbolicName())) //
				.append("-") //
				.append(b.getVersion()) //
				.toString();
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static EasyAnt4EclipseOfflineRepoActivator getDefault() {
		return plugin;
	}

	// Log Utilities **********************************************************

	/**
	 * Add the given <code>status</code> to the plug-in's log file.
	 * 
	 * @param status the status to add to the log file.
	 */
	public static void log(IStatus status) {
		// Needs a started plug-in, otherwise NullPointerException.
		getDefault().getLog().log(status);
	}

	/**
	 * Add the given message and exception to the plug-in's log file.
	 * 
	 * @param severity the severity associated to the message (ERROR, INFO, ...).
	 * @param message the message to log.
	 * @param e the exception to add.
	 */
	public static void log(int severity, String message, Throwable e) {
		log(new Status(severity, PLUGIN_ID, IStatus.OK, message, e));
	}

	/**
	 * Logs an info message in the plug-in's log file.
	 * 
	 * @param message the message to log.
	 */
	public static void logInfo(String message) {
		log(new Status(IStatus.INFO, PLUGIN_ID, IStatus.OK, message, null));
	}

	/**
	 * Logs a warning message in the plug-in's log file.
	 * 
	 * @param message the message to log.
	 */
	public static void logWarn(String message) {
		logWarn(message, null);
	}

	/**
	 * Logs a warning message in the plug-in's log file.
	 * 
	 * @param message the message to log.
	 * @param e the exception to add.
	 */
	public static void logWarn(String message, Throwable e) {
		log(new Status(IStatus.WARNING, PLUGIN_ID, IStatus.OK, message, e));
	}

	/**
	 * Logs an error message in the plug-in's log file.
	 * 
	 * @param message the message to log.
	 */
	public static void logError(String message) {
		logError(message, null);
	}

	/**
	 * Logs an error message in the plug-in's log file.
	 * 
	 * @param message the message to log.
	 * @param e the exception to add.
	 */
	public static void logError(String message, Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, message, e));
	}

	/**
	 * Returns the path to the ivysettings.xml file of the default offline repository,
	 * installing the repositories first if needed.
	 * @return the settings file path, or <code>null</code> if the default repository is not available.
	 * @throws IOException if the repositories installation fails.
	 */
	public static Path getDefaultOfflineRepositorySettingsFile() throws IOException {

		// The registry is empty until an install or a listing has run, so a miss triggers one more
		// check-and-install before giving up.
		String offlineRepo = EasyAnt4EclipseOfflineRepoInstaller.getRepositories().get(DEFAULT_OFFLINE_REPO);
		if (offlineRepo == null) {
			EasyAnt4EclipseOfflineRepoInstaller.checkAndInstallRepositories();
			offlineRepo = EasyAnt4EclipseOfflineRepoInstaller.getRepositories().get(DEFAULT_OFFLINE_REPO);
		}
		if (offlineRepo != null) {
			// The settings file's existence is not checked; only the repository folder was
			// registered.
			return Paths.get(offlineRepo, SETTINGS_FILE);
		}
		return null;
	}
}
