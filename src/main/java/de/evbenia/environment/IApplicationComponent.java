package de.evbenia.environment;

/**
 * A component of the application, registered in the {@link Environment} under its id,
 * initialised by ascending priority, then started, and disposed at shut-down.
 */
public interface IApplicationComponent {

	String getId();

	double getPriorityLevel();

	void initialize(Environment env);

	void start();

	void dispose();
}
