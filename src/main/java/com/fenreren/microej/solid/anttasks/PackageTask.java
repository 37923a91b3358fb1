package com.fenreren.microej.solid.anttasks;

import com.fenreren.microej.solid.SolidRepository;
import com.fenreren.microej.solid.file.SolidPackagerFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.Resources;

/**
 * Create a SOLID file with Architectures and FS.
 * 
 */
public class PackageTask extends Task {

	private SolidRepository repository;

	private File repositoryDir;
	private File outputDir;

	private Reference archivesReference;
	private Reference dirsReference;
	private Resources archivesPath;
	private Resources dirsPath;

	/**
	 * Repository of SOLIDs
	 * 
	 * @param repositoryDir
	 */
	public void setRepository(File repositoryDir) {
		this.repositoryDir = repositoryDir;
	}

	/**
	 * Output directory where SOLIDs are generated
	 * 
	 * @param outputDir
	 */
	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Intermediate archives to convert into SOLIDs.
	 * 
	 * <p>
	 * This attribute must not be set if nested is present
	 * 
	 * @param archivesReference
	 *            a reference to a fileset.
	 */
	public void setArchivesRefId(Reference archivesReference) {
		// Nested archive paths and archivesRefId cannot be combined. Whichever of the two is
		// declared second fails the build.
		if (archivesPath != null) {
			throw noChildrenAllowed();
		}
		this.archivesReference = archivesReference;
	}

	/**
	 * Directories to convert into SOLIDs.
	 * 
	 * <p>
	 * This attribute must not be set if nested is present
	 * 
	 * @param dirsReference
	 *            a reference to a fileset.
	 */
	public void setDirsRefId(Reference dirsReference) {
		if (dirsPath != null) {
			throw noChildrenAllowed();
		}
		this.dirsReference = dirsReference;
	}

	/**
	 * Creates a nested path containing a list of intermediate archives to
	 * convert into SOLIDs.
	 * 
	 * <p>
	 * This element must not be set if the <code>archivesRefId</code> attribute
	 * is present.
	 * 
	 * @return the nested path.
	 */
	public Path createArchivesPath() {
		// Rejected once archivesRefId is set, the counterpart of the check in setArchivesRefId.
		if (archivesReference != null) {
			throw noChildrenAllowed();
		}
		Path p = new Path(getProject());
		getArchivesPath().add(p);
		return p;
	}

	/**
	 * Creates a nested path containing a list of directories to convert into
	 * SOLIDs.
	 * 
	 * <p>
	 * This element must not be set if the <code>dirsRefId</code> attribute
	 * is present.
	 * 
	 * @return the nested path.
	 */
	public Path createDirsPath() {
		if (dirsReference != null) {
			throw noChildrenAllowed();
		}
		Path p = new Path(getProject());
		getDirsPath().add(p);
		return p;
	}

	/**
	 * Created lazily, so a null archivesPath means neither a nested path nor a reference was
	 * given. With caching on, the resources are resolved once and then reused.
	 */
	private Resources getArchivesPath() {
		if (archivesPath == null) {
			archivesPath = new Resources(getProject());
			archivesPath.setCache(true);
		}

		return archivesPath;
	}

	private Resources getDirsPath() {
		if (dirsPath == null) {
			dirsPath = new Resources(getProject());
			dirsPath.setCache(true);
		}

		return dirsPath;
	}

	@Override
	public void execute() throws BuildException {
		try {
			// init repository
			this.repository = new SolidRepository(this.repositoryDir);

			// init SOLID packager
			SolidPackagerFile solidPackagerFile = new SolidPackagerFile(this.outputDir);

			// The reference is resolved only at execution time. It goes into the same collection
			// the nested paths would use, and the setters keep the two from coexisting.
			if (this.archivesReference != null) {
				ResourceCollection rc = getResourceCollection(this.archivesReference);
				getArchivesPath().add(rc);
			}
			if (this.dirsReference != null) {
				ResourceCollection rc = getResourceCollection(this.dirsReference);
				getDirsPath().add(rc);
			}

			// handle all filesystem
			if (dirsPath != null) {
				// Directories are packaged before archives. Every entry must be a FileResource;
				// any other resource type fails the cast.
				for (Iterator<Resource> iter = dirsPath.iterator(); iter.hasNext();) {
					final FileResource fileResource = (FileResource) iter.next();
					final File fs = fileResource.getFile();
					solidPackagerFile.packageFS(fs, this.repository);
				}
			}

			// handle all archives
			if (archivesPath != null) {
				for (Iterator<Resource> iter = archivesPath.iterator(); iter.hasNext();) {
					final FileResource fileResource = (FileResource) iter.next();
					final File archive = fileResource.getFile();
					solidPackagerFile.packageArchive(archive, this.repository);
				}
			}
		} catch (IllegalArgumentException | IOException e) {
			// Only these two exception types are wrapped as build failures; other runtime
			// exceptions propagate unchanged.
			throw new BuildException(e);
		}
	}

	private BuildException noChildrenAllowed() {
		return new BuildException("You must not specify nested elements when using the refid attribute.");
	}

	private ResourceCollection getResourceCollection(Reference ref) {
		// Fails the build unless the id names a resource collection, for example a fileset or
		// path.
		Object o = ref.getReferencedObject(getProject());
		if (!(o instanceof ResourceCollection)) {
			throw new BuildException("refid '" + ref.getRefId() + "' does not refer to a resource collection.");
		}
		return (ResourceCollection) o;
	}

}
