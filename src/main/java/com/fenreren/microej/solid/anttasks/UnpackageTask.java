package com.fenreren.microej.solid.anttasks;

import com.fenreren.microej.solid.SolidRepository;
import com.fenreren.microej.solid.file.SolidUnpackagerFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.Resources;

/**
 * Unpackage all SOLIDs of mappings.
 * 
 */
public class UnpackageTask extends Task {

	private SolidRepository repository;

	private File repositoryDir;
	private File outputDir;

	private Reference mappingsReference;
	private Resources mappingsPath;
	private ArrayList<FileSet> mappingsFileSets = new ArrayList<FileSet>();

	/**
	 * Repository of SOLIDs
	 * 
	 * @param repositoryDir
	 */
	public void setRepository(File repositoryDir) {
		this.repositoryDir = repositoryDir;
	}

	/**
	 * Output directory where SOLIDs are unpackaged
	 * 
	 * @param outputDir
	 */
	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Mapping.xml files describing SOLIDs to unpackage.
	 * 
	 * <p>
	 * This attribute must not be set if nested is present
	 * 
	 * @param mappingsReference
	 *            a reference to a fileset.
	 */
	public void setMappingsRefId(Reference mappingsReference) {
		// Nested mapping paths and mappingsRefId cannot be combined. Whichever is declared second
		// fails the build.
		if (mappingsPath != null) {
			throw noChildrenAllowed();
		}
		this.mappingsReference = mappingsReference;
	}

	/**
	 * Creates a nested path containing a list of mapping files describing
	 * SOLIDs to unpackage.
	 * 
	 * <p>
	 * This element must not be set if the <code>mappingsRefId</code> attribute
	 * is present.
	 * 
	 * @return the nested path.
	 */
	public Path createMappingsPath() {
		if (mappingsReference != null) {
			throw noChildrenAllowed();
		}
		Path p = new Path(getProject());
		getMappingsPath().add(p);
		return p;
	}

	/**
	 * Created lazily, so a null mappingsPath at execution means no mappings were given. With
	 * caching on, the resources are resolved once.
	 */
	private Resources getMappingsPath() {
		if (mappingsPath == null) {
			mappingsPath = new Resources(getProject());
			mappingsPath.setCache(true);
		}

		return mappingsPath;
	}

	@Override
	public void execute() throws BuildException {
		try {
			// init repository
			this.repository = new SolidRepository(this.repositoryDir);

			// init unpackager
			SolidUnpackagerFile unpackagerFile = new SolidUnpackagerFile(this.outputDir);

			// The reference is resolved only when the task runs and is merged into the same
			// collection the nested paths use.
			if (this.mappingsReference != null) {
				ResourceCollection rc = getResourceCollection(this.mappingsReference);
				getMappingsPath().add(rc);
			}

			// handle all mappings
			if (mappingsPath != null) {
				// With no mappings, the repository and unpackager are still created but nothing is
				// unpackaged. Every entry must be a FileResource.
				for (Iterator<Resource> iter = mappingsPath.iterator(); iter.hasNext();) {
					final FileResource fileResource = (FileResource) iter.next();
					final File mappingsFile = fileResource.getFile();
					unpackagerFile.unpackage(mappingsFile, this.repository);
				}
			}
		} catch (IllegalArgumentException e) {
			// Argument and I/O failures both surface as BuildException, with the original
			// exception as the cause.
			throw new BuildException(e);
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}

	private BuildException noChildrenAllowed() {
		return new BuildException("You must not specify nested elements when using the refid attribute.");
	}

	private ResourceCollection getResourceCollection(Reference ref) {
		Object o = ref.getReferencedObject(getProject());
		if (!(o instanceof ResourceCollection)) {
			throw new BuildException("refid '" + ref.getRefId() + "' does not refer to a resource collection.");
		}
		return (ResourceCollection) o;
	}

}
