import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Host launcher of the offline-repository plug-in: starts Equinox with the bundles that
 * <code>mvn -B verify</code> assembles in <code>target/eclipse-host</code>, starts the plug-in of
 * <code>target/fenreren-tools.jar</code>, prints its default offline repository settings file, then
 * stops. Run from the project folder:
 * <code>java -cp target/eclipse-host/org.eclipse.osgi.jar examples/EclipseHost.java [storage]</code>.
 */
public class EclipseHost {

	private static final String HOST_DIR = "target/eclipse-host";
	private static final String PLUGIN_JAR = "target/fenreren-tools.jar";
	private static final String ACTIVATOR = "com.fenreren.eclipse.plugin.easyant4e.offlinerepo.EasyAnt4EclipseOfflineRepoActivator";

	/**
	 * Starts and stops the host.
	 * 
	 * @param args the framework storage folder, <code>target/eclipse-storage</code> by default.
	 * @throws Exception if the framework or the plug-in fails.
	 */
	public static void main(String[] args) throws Exception {
		File storage = new File(args.length > 0 ? args[0] : "target/eclipse-storage").getAbsoluteFile();
		Map<String, String> properties = new HashMap<>();
		properties.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		properties.put("osgi.instance.area", new File(storage, "workspace").toURI().toString());
		properties.put("eclipse.consoleLog", "true");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			for (File jar : new File(HOST_DIR).listFiles()) {
				if (!jar.getName().equals("org.eclipse.osgi.jar")) {
					context.installBundle(jar.toURI().toString());
				}
			}
			Bundle plugin = context.installBundle(new File(PLUGIN_JAR).toURI().toString());
			plugin.start();
			Object settings = plugin.loadClass(ACTIVATOR).getMethod("getDefaultOfflineRepositorySettingsFile").invoke(null);
			System.out.println(String.format("Default offline repository settings: '%s'", settings));
			plugin.stop();
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}
}
