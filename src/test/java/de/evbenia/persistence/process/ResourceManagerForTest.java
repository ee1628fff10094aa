package de.evbenia.persistence.process;

import de.evbenia.persistence.entities.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps resources in memory for the tests: the contents by absolute path ("/dir/name").
 */
public class ResourceManagerForTest {

	/** The contents of the written resources by absolute path. */
	public final Map<String, byte[]> files = new HashMap<>();

	public Resource getRoot() {
		return new MemoryResource(new File("/"));
	}

	/** A resource whose contents live in {@link #files}. */
	private class MemoryResource extends Resource {

		MemoryResource(File file) {
			super(file);
		}

		private String key() {
			// Turns platform separators into '/' so keys match the "/dir/name" form on every
			// system, e.g. "\dir\name" becomes "/dir/name".
			return file.getPath().replace(File.separatorChar, '/');
		}

		@Override
		protected Resource newResource(File f) {
			return new MemoryResource(f);
		}

		@Override
		public boolean exists() {
			return files.containsKey(key());
		}

		@Override
		public InputStream getInputStream() throws FileNotFoundException {
			byte[] data = files.get(key());
			// A path that was never written behaves like a missing file.
			if (data == null)
				throw new FileNotFoundException(key());
			return new ByteArrayInputStream(data);
		}

		/** The data is stored on each flush and on close. */
		@Override
		public OutputStream getOutputStream() {
			return new ByteArrayOutputStream() {
				@Override
				public void flush() {
					// Stores a copy of all bytes written so far, so bytes written after this need
					// another flush or close to be visible.
					files.put(key(), toByteArray());
				}

				@Override
				public void close() {
					flush();
				}
			};
		}
	}
}
