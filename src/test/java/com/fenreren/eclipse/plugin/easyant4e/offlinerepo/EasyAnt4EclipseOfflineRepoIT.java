/*
 * Runs the host launcher twice as separate JVMs on one temporary storage folder and reads their
 * merged output. The first start must install the default repository and print a settings file
 * under that storage. The second must find nothing to install and print the same file.
 */
package com.fenreren.eclipse.plugin.easyant4e.offlinerepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the plug-in in Equinox through the host launcher, twice on the same storage.
 */
public class EasyAnt4EclipseOfflineRepoIT {

	/**
	 * Captures the settings path that the launcher prints after starting the plug-in.
	 */
	private static final Pattern SETTINGS = Pattern.compile("Default offline repository settings: '(.*)'");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installsTheDefaultRepositoryOnce() throws Exception {
		String first = startHost();
		assertTrue(first, first.contains("Repository 'microej-build-repository' is installed."));
		Path settings = settingsFile(first);
		assertTrue(settings.startsWith(tmp.getRoot().toPath()));
		assertEquals(EasyAnt4EclipseOfflineRepoActivator.DEFAULT_OFFLINE_REPO, settings.getParent().getFileName().toString());
		assertTrue(settings.toFile().isFile());
		// A file next to the repository folder, named after the plug-in id and version, is
		// expected once the install is done.
		File footprint = settings.getParent().resolveSibling(EasyAnt4EclipseOfflineRepoActivator.PLUGIN_ID + "-1.0.0.qualifier").toFile();
		assertTrue(footprint.isFile());

		// Same storage, so the second start must skip the install and resolve the same path.
		String second = startHost();
		assertTrue(second, second.contains("No need to install repositories."));
		assertEquals(settings, settingsFile(second));
	}

	private static Path settingsFile(String output) {
		Matcher matcher = SETTINGS.matcher(output);
		assertTrue(output, matcher.find());
		return Paths.get(matcher.group(1));
	}

	private String startHost() throws IOException, InterruptedException {
		Process host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				"target/eclipse-host/org.eclipse.osgi.jar", "examples/EclipseHost.java", tmp.getRoot().getPath())
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe. Stderr
		// is merged in, so failures show in the assertion messages.
		String output = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(output, host.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output, 0, host.exitValue());
		return output;
	}
}
