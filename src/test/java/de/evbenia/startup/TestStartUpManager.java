/*
 * Starts the kernel with StartUpManager on a temporary repository folder, builds a model and data
 * through the editing components, and saves through RepositoryPersistor. It then starts again on
 * the same folder and checks the values read back by evaluating rules. start() replaces the shared
 * env and ctx fields, so every rule parsed after a restart runs against the new kernel. The cases
 * cover base types and relations in both directions, a type with 130 properties, and a second save
 * written as a change record. Saved global variables are covered too, as is history captured under
 * the static captureHistory flag and then archived and reloaded by time interval.
 */
package de.evbenia.startup;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.history.process.ArchiveHistoryHandler;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the kernel on a repository folder, saves, and starts it again on the same folder. */
public class TestStartUpManager {

	/**
	 * Replaced by each start(); helpers always use the current kernel.
	 */
	private Environment env;
	private EvaluationContext ctx;

	@After
	public void tearDown() {
		Notifier.removeAllListeners();
	}

	private void start(File folder) {
		// All listeners are removed before the next kernel starts, so only the new kernel's
		// listeners remain.
		Notifier.removeAllListeners();
		env = new StartUpManager(folder).getEnv();
		// The global evaluation context comes from the VariablesManager component and is used to
		// parse and evaluate every rule.
		ctx = ((VariablesManager) env.getComponent("VariablesManager")).globalContext;
	}

	private IOperand path(TypeDefinition base, String rule) {
		// A null base parses the rule globally; a type makes its property names resolve relative
		// to that type.
		return new Parser(ctx.validationCtx, base).parseAndTest(rule).path;
	}

	private String values(String rule) throws Exception {
		List<Object> values = new ArrayList<>();
		// Evaluates from no start element and lists the element values as a string.
		for (IElement e : Evaluator.evaluateElement(null, path(null, rule), ctx))
			values.add(e.getValue());
		return values.toString();
	}

	private DataHistoryPersistor history() {
		return ((ModelHistoryManager) env.getComponent("HistoryManager")).getDataHistoryPersistor();
	}

	/** Defines Project (all base types, to-many tasks) and Task (to-one project), creates elements through rule paths. */
	private void createProject() throws Exception {
		MetaModel mm = ((MetaModelManager) env.getComponent("MetaModelManager")).getMetaModel();
		TypeDefinition project = new TypeDefinition();
		project.setName("Project");
		mm.addType(project);
		TypeDefinition task = new TypeDefinition();
		task.setName("Task");
		mm.addType(task);
		new PropertyDefinition(project, "name", BaseTypeFactory.getStringType());
		new PropertyDefinition(project, "budget", BaseTypeFactory.getDecimalType());
		new PropertyDefinition(project, "open", BaseTypeFactory.getBooleanType());
		new PropertyDefinition(project, "start", BaseTypeFactory.getDateType());
		new PropertyDefinition(task, "hours", BaseTypeFactory.getIntegerType());
		PropertyDefinition tasks = new PropertyDefinition(project, "tasks", task);
		PropertyDefinition owner = new PropertyDefinition(task, "project", project);
		// Linking the two properties as each other's reverse lets Task.project.name navigate back
		// from each task.
		tasks.setToMany(true);
		tasks.reverse = owner;
		owner.reverse = tasks;

		ElementEditingManager editor = (ElementEditingManager) env.getComponent("ElementEditor");
		// A null parent creates a top-level Project.
		EvaluationResultSegment p = editor.newElement(null, path(null, "Project"), null, null, ctx);
		editor.setElementValue(p, path(project, "name"), "Kernel", ctx);
		editor.setElementValue(p, path(project, "budget"), 12.5, ctx);
		editor.setElementValue(p, path(project, "open"), true, ctx);
		editor.setElementValue(p, path(project, "start"), new GregorianCalendar(2026, 0, 15).getTime(), ctx);
		for (int hours : new int[] { 3, 5 }) {
			// Each task is created through the project's "tasks" path, which links it to the
			// project.
			EvaluationResultSegment t = editor.newElement(p, path(project, "tasks"), null, null, ctx);
			editor.setElementValue(t, path(task, "hours"), hours, ctx);
		}
	}

	@Test
	public void testSaveAndLoad() throws Exception {
		File folder = Files.createTempDirectory("evbenia-start").toFile();
		start(folder);
		createProject();
		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).save();
		// captureHistory is not set in this test, so no history entries are expected.
		assertTrue("no licence, no history", history().timeSorted.isEmpty());

		// The second start reads the repository saved in the same folder.
		start(folder);
		assertTrue(((RepositoryPersistor) env.getComponent("RepositoryPersistor")).hasRepositoryFile());
		assertTrue(history().timeSorted.isEmpty());
		// Without history lastChanged() yields no value.
		assertEquals("[]", values("Project.lastChanged()"));
		assertEquals("[Kernel]", values("Project.name"));
		assertEquals("[12.5]", values("Project.budget"));
		assertEquals("[true]", values("Project.open"));
		// The date is compared through Date.toString of the same calendar value.
		assertEquals("[" + new GregorianCalendar(2026, 0, 15).getTime() + "]", values("Project.start"));
		// The test expects the hours in the order 5, 3 after loading, the reverse of how the tasks
		// were created.
		assertEquals("[5, 3]", values("Project.tasks.hours"));
		assertEquals("[Kernel, Kernel]", values("Task.project.name"));
	}

	@Test
	public void testSaveAndLoadMoreThan127Properties() throws Exception {
		File folder = Files.createTempDirectory("evbenia-wide").toFile();
		start(folder);
		TypeDefinition wide = new TypeDefinition();
		wide.setName("Wide");
		((MetaModelManager) env.getComponent("MetaModelManager")).getMetaModel().addType(wide);
		// 130 properties, more than the 127 the test name refers to.
		for (int i = 0; i < 130; i++)
			new PropertyDefinition(wide, "p" + i, BaseTypeFactory.getIntegerType());
		ElementEditingManager editor = (ElementEditingManager) env.getComponent("ElementEditor");
		EvaluationResultSegment w = editor.newElement(null, path(null, "Wide"), null, null, ctx);
		for (int i = 0; i < 130; i++)
			editor.setElementValue(w, path(wide, "p" + i), i + 1, ctx);
		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).save();

		start(folder);
		assertEquals("[1]", values("Wide.p0"));
		assertEquals("[130]", values("Wide.p129"));
	}

	@Test
	public void testChangeRecordReplay() throws Exception {
		File folder = Files.createTempDirectory("evbenia-cr").toFile();
		start(folder);
		createProject();
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		// The first save writes the full repository; the rename below is saved afterwards.
		pers.save();
		TypeDefinition project = ((MetaModelManager) env.getComponent("MetaModelManager")).getUserType("Project");
		ElementEditingManager editor = (ElementEditingManager) env.getComponent("ElementEditor");
		EvaluationResultSegment p = (EvaluationResultSegment) Evaluator.evaluateElement(null, path(null, "Project"), ctx).get(0);
		editor.setElementValue(p, path(project, "name"), "Renamed", ctx);
		pers.save();
		// After the second save the change record file must exist.
		assertTrue("saved as a change record only", env.policy.getChangeRecordFile().exists());

		// The restart must apply the change record on top of the saved repository, keeping the
		// tasks.
		start(folder);
		assertEquals("[Renamed]", values("Project.name"));
		assertEquals("[5, 3]", values("Project.tasks.hours"));
	}

	@Test
	public void testVariablesSaveAndLoad() throws Exception {
		File folder = Files.createTempDirectory("evbenia-vars").toFile();
		start(folder);
		createProject();
		VariableDefinition var = new VariableDefinition();
		var.name = "big";
		var.type = "Task";
		var.path = "Task[hours > 4]";
		ctx.validationCtx.addVariable(var);
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		// Global variables are persisted before save so the variable is part of what the restart
		// reads.
		vMgr.persistGlobalVariables();
		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).save();

		start(folder);
		vMgr = (VariablesManager) env.getComponent("VariablesManager");
		assertEquals(1, vMgr.getVariables().size());
		assertEquals("Task[hours > 4]", vMgr.getVariables().get(0).path);
		// Only the task with 5 hours matches hours > 4.
		assertEquals("[5]", values("big.hours"));
	}

	@Test
	public void testHistorySaveLoadAndArchive() throws Exception {
		File folder = Files.createTempDirectory("evbenia-history").toFile();
		// captureHistory is static, so the finally block resets it and other tests run without
		// history.
		ModelHistoryManager.captureHistory = true;
		try {
			start(folder);
			createProject();
			((RepositoryPersistor) env.getComponent("RepositoryPersistor")).save();
		} finally {
			ModelHistoryManager.captureHistory = false;
		}

		start(folder);
		DataHistoryPersistor dPers = history();
		// The save produced one history entry, keyed by its modifier record.
		assertEquals(1, dPers.timeSorted.size());
		ModifierRecord modifier = (ModifierRecord) dPers.timeSorted.getKey(0);
		// The entry records the current system user name.
		assertEquals(System.getProperty("user.name"), modifier.userID);
		// Two creates are recorded for Task, one per task.
		assertEquals(2, dPers.createsDeletes.get(((MetaModelManager) env.getComponent("MetaModelManager")).getUserType("Task")).size());
		// lastChanged() shows the time stored in the modifier record.
		assertEquals("[" + new DateElement(Long.valueOf(modifier.time)).getValue() + "]", values("Project.lastChanged()"));

		ArchiveHistoryHandler archiver = new ArchiveHistoryHandler(env);
		archiver.initialize();
		// With the end date set to now the entry falls inside the range, and archiving removes it
		// from the live history.
		archiver.setEndDate(System.currentTimeMillis());
		archiver.archiveHistory();
		assertTrue(dPers.timeSorted.isEmpty());
		assertTrue(archiver.hasArchives());
		// The interval from 0 to 1000 ms does not contain the entry, so nothing is loaded.
		archiver.loadArchivedHistory(0, 1000);
		assertTrue("an archive outside the interval is not loaded", dPers.timeSorted.isEmpty());
		// An interval up to now includes the entry, so it returns to the history and lastChanged()
		// shows it again.
		archiver.loadArchivedHistory(0, System.currentTimeMillis());
		assertEquals(1, dPers.timeSorted.size());
		assertEquals("[" + new DateElement(Long.valueOf(modifier.time)).getValue() + "]", values("Project.lastChanged()"));
	}
}
