package com.fenreren.microej.solid.file;

import com.fenreren.microej.solid.SolidRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Convert file systems and archives into SOLIDs, with a mapping file that tells which SOLID each
 * path holds.
 */
public class SolidPackagerFile {

	/** Suffix of the mapping files, after the mapping name. */
	static final String MAPPING_FILE_SUFFIX = ".mapping.xml";

	/** Mapping XML element and attribute names. */
	static final String MAPPING_ELEMENT = "mapping";
	static final String NAME_ATTRIBUTE = "name";
	static final String SOLID_ELEMENT = "solid";
	static final String PATH_ATTRIBUTE = "path";
	static final String ID_ATTRIBUTE = "id";

	/** SOLID ids are the SHA-1 of the content. */
	private static final String DIGEST_ALGORITHM = "SHA-1";

	private final File outputDir;

	/**
	 * Create a packager.
	 * 
	 * @param outputDir the directory where SOLIDs and mappings are generated (created when missing).
	 */
	public SolidPackagerFile(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Package every regular file under the given directory, at any depth.
	 * 
	 * @param fs the directory to package.
	 * @param repository the SOLIDs that are not generated again.
	 * @throws IllegalArgumentException if the directory does not exist or is not a directory.
	 * @throws IOException if an I/O error occurs.
	 */
	public void packageFS(File fs, SolidRepository repository) throws IllegalArgumentException, IOException {
		SolidRepository.check(fs, true);
		Files.createDirectories(this.outputDir.toPath());
		Path root = fs.toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		SortedMap<String, String> mapping = new TreeMap<>();
		for (Path file : files) {
			String path = root.relativize(file).toString().replace(File.separatorChar, '/');
			mapping.put(path, packageContent(Files.readAllBytes(file), repository));
		}
		writeMapping(fs.getName(), mapping);
	}

	/**
	 * Package every file entry of the given zip archive.
	 * 
	 * @param archive the archive to package.
	 * @param repository the SOLIDs that are not generated again.
	 * @throws IllegalArgumentException if the archive does not exist or is not a file.
	 * @throws IOException if an I/O error occurs.
	 */
	public void packageArchive(File archive, SolidRepository repository) throws IllegalArgumentException, IOException {
		SolidRepository.check(archive, false);
		Files.createDirectories(this.outputDir.toPath());
		SortedMap<String, String> mapping = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory()) {
					mapping.put(entry.getName(), packageContent(zip.readAllBytes(), repository));
				}
			}
		}
		// The mapping is named after the archive less its extension.
		String name = archive.getName();
		int dot = name.lastIndexOf('.');
		writeMapping(dot > 0 ? name.substring(0, dot) : name, mapping);
	}

	/**
	 * Generate the SOLID of the given content, unless the repository or the output directory holds it.
	 * 
	 * @return the SOLID id.
	 */
	private String packageContent(byte[] content, SolidRepository repository) throws IOException {
		String id;
		try {
			id = HexFormat.of().formatHex(MessageDigest.getInstance(DIGEST_ALGORITHM).digest(content));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		File solid = new File(this.outputDir, id);
		if (!repository.contains(id) && !solid.exists()) {
			Files.write(solid.toPath(), content);
		}
		return id;
	}

	/**
	 * Write <code>outputDir/name.mapping.xml</code> with the id of each path, in the order of the map.
	 */
	private void writeMapping(String name, SortedMap<String, String> mapping) throws IOException {
		File mappingFile = new File(this.outputDir, name + MAPPING_FILE_SUFFIX);
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(MAPPING_ELEMENT);
			root.setAttribute(NAME_ATTRIBUTE, name);
			document.appendChild(root);
			for (Map.Entry<String, String> entry : mapping.entrySet()) {
				Element solid = document.createElement(SOLID_ELEMENT);
				solid.setAttribute(PATH_ATTRIBUTE, entry.getKey());
				solid.setAttribute(ID_ATTRIBUTE, entry.getValue());
				root.appendChild(solid);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(mappingFile));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(String.format("Cannot write '%s'.", mappingFile.getAbsolutePath()), e);
		}
	}
}
