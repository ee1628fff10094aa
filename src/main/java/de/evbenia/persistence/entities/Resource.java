package de.evbenia.persistence.entities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder in the repository, backed by a real file.
 * Subclasses may keep the contents elsewhere by overriding the storage methods.
 */
public class Resource {

	protected final File file;

	public Resource(File file) {
		this.file = file;
	}

	/**
	 * @return the resource at the path relative to this folder
	 */
	public Resource createResource(String relativePath) {
		return newResource(new File(file, relativePath));
	}

	/**
	 * @return the folder containing this resource
	 */
	public Resource getDirectory() {
		return newResource(file.getParentFile());
	}

	public String getName() {
		return file.getName();
	}

	public boolean exists() {
		return file.exists();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * @return a stream replacing the contents; missing folders are created
	 */
	public OutputStream getOutputStream() throws IOException {
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	/**
	 * @return the resources in this folder; none if the folder does not exist
	 */
	public List<Resource> members() throws IOException {
		List<Resource> members = new ArrayList<>();
		if (!exists())
			return members;
		File[] files = file.listFiles();
		if (files == null)
			throw new IOException("Cannot list " + file);
		for (File f : files)
			members.add(newResource(f));
		return members;
	}

	/**
	 * @return the contents as UTF-8 text
	 */
	public String read() throws IOException {
		try (InputStream in = getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Replaces the contents with the text as UTF-8; null makes the resource empty.
	 */
	public void write(String content) throws IOException {
		try (OutputStream out = getOutputStream()) {
			if (content != null)
				out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * @return a resource of this kind for the file
	 */
	protected Resource newResource(File f) {
		return new Resource(f);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Resource && file.equals(((Resource) o).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
