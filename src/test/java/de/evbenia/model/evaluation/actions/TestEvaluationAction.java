/*
 * Runs an action of the host program against a kernel that StartUpManager starts on a temporary
 * repository folder. The test adds Project and Task types to that kernel's metamodel, joined by a
 * to-many tasks property and its reverse project. The action then creates a project with one task
 * and reads the task's hours back as text.
 */
package de.evbenia.model.evaluation.actions;

import de.evbenia.core.notification.Notifier;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/** An action of the host program creates elements, sets values and evaluates paths through the EvaluationAction helpers. */
public class TestEvaluationAction {

	/** The action as the host program would write it: a project with one task of the given hours. */
	private static class NewProjectAction extends EvaluationAction {
		/**
		 * Calls initialize() before using any helper. It then creates a Project with no parent,
		 * names it, adds a Task through the tasks property and sets its hours. Finally it finds
		 * the project again by name and evaluates tasks.hours on it. For "Kernel" and 5 the result
		 * is the text "5".
		 */
		String hoursOfProject(String name, int hours) throws EvaluationException {
			initialize();
			EvaluationResultSegment project = newElement(null, "Project");
			setElementValue(project, "name", name);
			EvaluationResultSegment task = newElement(project, "tasks");
			setElementValue(task, "hours", hours);
			return evaluateString(evaluateElement(null, "Project[name = \"" + name + "\"]"), "tasks.hours");
		}
	}

	@After
	public void tearDown() {
		Notifier.removeAllListeners();
	}

	@Test
	public void testCreateSetAndEvaluate() throws Exception {
		// Clears any listeners still registered in this JVM before the kernel is started.
		Notifier.removeAllListeners();
		// StartUpManager reads this property only on its first getDefault(), so this folder is
		// used only if no kernel was started earlier in the same JVM.
		System.setProperty(StartUpManager.REPOSITORY_PROPERTY, Files.createTempDirectory("evbenia-action").toString());
		MetaModel mm = ((MetaModelManager) StartUpManager.getDefault().getEnv().getComponent("MetaModelManager")).getMetaModel();
		TypeDefinition project = new TypeDefinition();
		project.setName("Project");
		mm.addType(project);
		TypeDefinition task = new TypeDefinition();
		task.setName("Task");
		mm.addType(task);
		new PropertyDefinition(project, "name", BaseTypeFactory.getStringType());
		new PropertyDefinition(task, "hours", BaseTypeFactory.getIntegerType());
		PropertyDefinition tasks = new PropertyDefinition(project, "tasks", task);
		PropertyDefinition owner = new PropertyDefinition(task, "project", project);
		// tasks is to-many, and each end names the other as its reverse, so both properties
		// describe the same relation.
		tasks.setToMany(true);
		tasks.reverse = owner;
		owner.reverse = tasks;

		Assert.assertEquals("5", new NewProjectAction().hoursOfProject("Kernel", 5));
	}
}
