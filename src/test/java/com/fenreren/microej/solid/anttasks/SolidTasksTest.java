/*
 * Builds a small Ant project in a temporary folder and runs the package and unpackage tasks from
 * it. It checks that equal contents share one SOLID and that the files come back. It also checks
 * that a second packaging against the first output writes only mappings, and that refid misuse and
 * a missing SOLID fail the build.
 */
package com.fenreren.microej.solid.anttasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the SOLID tasks from a build file, as Ant does.
 */
public class SolidTasksTest {

	/** Packages the folder through a nested path and the zip through a refid: repository, then output. */
	private static final String PACKAGE_ALL = "<solid-package repository='%1$s' outputDir='%2$s'>"
			+ "<dirsPath><pathelement location='fs'/></dirsPath></solid-package>"
			+ "<solid-package repository='%1$s' outputDir='%2$s' archivesRefId='archives'/>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void createInputs() throws IOException {
		// a.txt, b.txt and the zip's y.txt share the content "same", so they all map to one SOLID
		// id.
		write("fs/a.txt", "same");
		write("fs/sub/b.txt", "same");
		write("fs/sub/c.bin", "other");
		// The repository is empty, so the first packaging must generate every SOLID.
		new File(tmp.getRoot(), "repo").mkdir();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "arch.zip")))) {
			// A folder entry, which must not become a SOLID, followed by a file inside it.
			zip.putNextEntry(new ZipEntry("dir/"));
			zip.putNextEntry(new ZipEntry("dir/x.txt"));
			zip.write("zip".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("y.txt"));
			zip.write("same".getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void packageThenUnpackageGivesTheFilesBack() throws IOException {
		// The output of the packaging serves as the repository of the unpackaging. It restores
		// each mapping under restored/ in a folder named after the mapping: fs after the folder,
		// arch after arch.zip less its extension.
		execute(String.format(PACKAGE_ALL, "repo", "out")
				+ "<solid-unpackage repository='out' outputDir='restored'>"
				+ "<mappingsPath><fileset dir='out' includes='*.mapping.xml'/></mappingsPath></solid-unpackage>");
		// "same", "other" and "zip", then the two mappings
		assertEquals(5, new File(tmp.getRoot(), "out").list().length);
		// Each pair holds a restored path and the input with the same content. arch/y.txt is
		// compared with fs/a.txt because both hold "same".
		for (String[] restored : new String[][] { { "fs/a.txt", "fs/a.txt" }, { "fs/sub/b.txt", "fs/sub/b.txt" },
				{ "fs/sub/c.bin", "fs/sub/c.bin" }, { "arch/y.txt", "fs/a.txt" } }) {
			assertArrayEquals(restored[0], read(restored[1]), read("restored/" + restored[0]));
		}
		assertArrayEquals("zip".getBytes(StandardCharsets.UTF_8), read("restored/arch/dir/x.txt"));

		// With out as the repository every id is already known, so the again folder must hold only
		// the two mappings.
		execute(String.format(PACKAGE_ALL, "out", "again"));
		String[] again = new File(tmp.getRoot(), "again").list();
		Arrays.sort(again);
		assertArrayEquals(new String[] { "arch.mapping.xml", "fs.mapping.xml" }, again);
	}

	@Test
	public void refIdErrorsFailTheBuild() throws IOException {
		assertFails("<solid-package repository='repo' outputDir='out' archivesRefId='archives'><archivesPath/></solid-package>",
				"You must not specify nested elements when using the refid attribute.");
		assertFails("<solid-unpackage repository='repo' outputDir='out' mappingsRefId='patterns'/>",
				"refid 'patterns' does not refer to a resource collection.");
	}

	@Test
	public void missingSolidFailsTheBuild() throws IOException {
		// Unpackaging against the empty repo must fail with the message of the SOLID lookup in
		// SolidRepository.getFile.
		assertFails(String.format(PACKAGE_ALL, "repo", "out")
				+ "<solid-unpackage repository='repo' outputDir='restored'><mappingsPath><pathelement location='out/fs.mapping.xml'/></mappingsPath></solid-unpackage>",
				"is not in repository");
	}

	private void assertFails(String tasks, String message) throws IOException {
		try {
			execute(tasks);
			fail("no BuildException");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * The build file is rewritten on each call. The archives fileset picks up arch.zip from the
	 * base folder, and patterns exists only as a refid that is not a resource collection. The base
	 * folder is the temporary root, so relative locations in the tasks resolve there.
	 */
	private void execute(String tasks) throws IOException {
		File buildFile = new File(tmp.getRoot(), "build.xml");
		Files.writeString(buildFile.toPath(), "<project>"
				+ "<taskdef name='solid-package' classname='" + PackageTask.class.getName() + "'/>"
				+ "<taskdef name='solid-unpackage' classname='" + UnpackageTask.class.getName() + "'/>"
				+ "<fileset id='archives' dir='.' includes='*.zip'/><patternset id='patterns'/>"
				+ "<target name='test'>" + tasks + "</target></project>");
		Project project = new Project();
		project.init();
		project.setBasedir(tmp.getRoot().getPath());
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget("test");
	}

	private void write(String path, String content) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	private byte[] read(String path) throws IOException {
		return Files.readAllBytes(new File(tmp.getRoot(), path).toPath());
	}
}
