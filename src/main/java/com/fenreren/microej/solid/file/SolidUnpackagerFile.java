package com.fenreren.microej.solid.file;

import com.fenreren.microej.solid.SolidRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Restore the files that a mapping describes from the SOLIDs of a repository.
 */
public class SolidUnpackagerFile {

	private final File outputDir;

	/**
	 * Create an unpackager.
	 * 
	 * @param outputDir the directory where SOLIDs are unpackaged, one sub-folder for each mapping.
	 */
	public SolidUnpackagerFile(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Copy each SOLID of the mapping to <code>outputDir/mapping name/path</code>.
	 * 
	 * @param mappingsFile the mapping file.
	 * @param repository the repository holding the SOLIDs of the mapping.
	 * @throws IllegalArgumentException if the mapping file does not exist or is not a file, or a SOLID
	 *             is not in the repository.
	 * @throws IOException if the mapping cannot be parsed or an I/O error occurs.
	 */
	public void unpackage(File mappingsFile, SolidRepository repository) throws IllegalArgumentException, IOException {
		SolidRepository.check(mappingsFile, false);
		Element mapping;
		try {
			mapping = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mappingsFile).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(String.format("Cannot parse mapping '%s'.", mappingsFile.getAbsolutePath()), e);
		}
		File destDir = new File(this.outputDir, mapping.getAttribute(SolidPackagerFile.NAME_ATTRIBUTE));
		NodeList solids = mapping.getElementsByTagName(SolidPackagerFile.SOLID_ELEMENT);
		for (int i = 0; i < solids.getLength(); i++) {
			Element solid = (Element) solids.item(i);
			File source = repository.getFile(solid.getAttribute(SolidPackagerFile.ID_ATTRIBUTE));
			File dest = new File(destDir, solid.getAttribute(SolidPackagerFile.PATH_ATTRIBUTE));
			Files.createDirectories(dest.getParentFile().toPath());
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
