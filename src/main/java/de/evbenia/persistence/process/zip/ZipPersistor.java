package de.evbenia.persistence.process.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive held in memory: named entries, written and read as standard zip bytes.
 */
public class ZipPersistor {

	private final Map<String, byte[]> entries = new LinkedHashMap<>();

	/**
	 * Sets the entry's data; null removes the entry.
	 */
	public void setEntry(String name, byte[] data) {
		if (data == null)
			entries.remove(name);
		else
			entries.put(name, data);
	}

	/**
	 * @return the whole archive as zip bytes
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Adds all entries of the zip stream.
	 */
	public void populate(ZipInputStream in) throws IOException {
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			entries.put(entry.getName(), in.readAllBytes());
	}

	/**
	 * @return the entry's data
	 * @throws FileNotFoundException if there is no such entry
	 */
	public ByteArrayInputStream getAsInputStream(String name) throws FileNotFoundException {
		byte[] data = entries.get(name);
		if (data == null)
			throw new FileNotFoundException("No entry " + name);
		return new ByteArrayInputStream(data);
	}
}
