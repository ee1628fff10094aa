package de.evbenia.environment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * The environment of the tests: one instance per JVM, with a policy on a fresh temporary folder.
 */
public class TestEnvironment extends Environment {

	/**
	 * One folder and policy for all tests of the JVM.
	 */
	private static TestEnvironment instance;

	private TestEnvironment() {
		try {
			policy = new Policy(Files.createTempDirectory("evbenia-test").toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Synchronized so that tests on parallel threads create only one instance.
	 */
	public static synchronized TestEnvironment getInstance() {
		if (instance == null)
			instance = new TestEnvironment();
		return instance;
	}
}
