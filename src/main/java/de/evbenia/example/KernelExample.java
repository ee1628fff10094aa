/*
 * Sets up the kernel through a system property, then gets the repository persistor, the variables'
 * global context, the metamodel manager and the element editor from the environment by id. The
 * metamodel and element setup runs only when the persistor reports a fresh repository. Every rule
 * path comes from the path helper, which parses text against an optional base type. The rule is
 * evaluated on every run, so reading it back depends on the earlier save.
 */
package de.evbenia.example;

import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.StartUpManager;

import java.util.List;

/**
 * Example host: starts the kernel on the repository folder given as argument. On a new repository it defines
 * two related types, creates elements and sets values through rule paths, and saves. Every run prints the
 * result of one rule, so a second run on the same folder prints what the first one saved.
 */
public class KernelExample {

	public static void main(String[] args) throws Exception {
		// args[0] must be given; without it the array access throws before the kernel starts.
		System.setProperty(StartUpManager.REPOSITORY_PROPERTY, args[0]);
		Environment env = StartUpManager.getDefault().getEnv();
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		EvaluationContext ctx = ((VariablesManager) env.getComponent("VariablesManager")).globalContext;

		if (pers.fresh) {
			MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
			MetaModel mm = mmm.getMetaModel();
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
			tasks.setToMany(true);
			// The two properties are linked both ways as each other's reverse: tasks is the
			// to-many side and project points back to the owner.
			tasks.reverse = owner;
			owner.reverse = tasks;
			// Ids are assigned after every type and property is defined and before any element is
			// created. The persisted history data refers to types and properties by these ids.
			mmm.assignIds();

			ElementEditingManager editor = (ElementEditingManager) env.getComponent("ElementEditor");
			// A null parent and a path parsed without a base type create a top-level Project.
			EvaluationResultSegment kernel = editor.newElement(null, path(ctx, null, "Project"), null, null, ctx);
			editor.setElementValue(kernel, path(ctx, project, "name"), "Kernel", ctx);
			for (int hours : new int[] { 3, 5, 8 }) {
				// Each task is created inside the kernel's tasks property, so it belongs to that
				// project.
				EvaluationResultSegment t = editor.newElement(kernel, path(ctx, project, "tasks"), null, null, ctx);
				editor.setElementValue(t, path(ctx, task, "hours"), hours, ctx);
			}
			pers.save();
		}

		String rule = "sum(Project.tasks.hours)";
		// With the three tasks above the sum is 3 + 5 + 8, so the first element's value prints as
		// 16.
		List<IElement> result = Evaluator.evaluateElement(null, path(ctx, null, rule), ctx);
		System.out.println(rule + " = " + result.get(0).getValue());
	}

	private static IOperand path(EvaluationContext ctx, TypeDefinition base, String rule) {
		// A null base parses the rule from the top level, as in Project.tasks.hours. A type as
		// base makes the names its properties.
		return new Parser(ctx.validationCtx, base).parseAndTest(rule).path;
	}
}
