/*
 * Builds a shared test fixture for rule validation and evaluation tests: a meta model with types
 * T1, T2 and T3, a type named Dependent hosted by T1, and properties and relations between them,
 * then a fixed set of elements with known values. prepareGlobalContext runs the whole chain on a
 * fresh test environment and returns the VariablesManager's global context. prepareTestMetaModel
 * stops after the meta model. Every call replaces the static type and property fields, and
 * prepareGlobalContext also replaces the element fields. Tests must therefore read these fields
 * after the call that built their context, and never mix fields from two environments.
 */
package de.evbenia.model.evaluation;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EnvHelper;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.variables.process.VariablesManager;

/** Contains methods for preparing test sets for validation and evaluation. */
public class ElementHelper {
	
	/**
	 * Meta model handles for T1, filled by prepareMetaModel so that tests can name types and
	 * properties without looking them up.
	 */
	public static TypeDefinition td1;
	public static PropertyDefinition rel12_so, rel12_ro, rel13_sm, rel13_rm, rel1d;
	public static PropertyDefinition pds1, pdi1, rel21_ro, pdd1, pdb1;
	
	public static TypeDefinition td2;
	public static PropertyDefinition pdk2, pde2;
	public static PropertyDefinition pds2, pdi2, pdd2, pdb2;
	
	public static PropertyDefinition pds3;
	public static TypeDefinition td3;
	public static PropertyDefinition rel31_rm;
	public static PropertyDefinition pdi3, pdd3, pdb3;
	
	/**
	 * Dependent type and its property back to T1; no other type but T1 is linked to it, and only
	 * through the rel1d and reld1 pair.
	 */
	public static TypeDefinition tdd;
	public static PropertyDefinition reld1;
	
	/**
	 * Type managers and loaded elements, filled by prepareTestData; prepareTestMetaModel leaves
	 * them untouched, so they keep whatever an earlier call left in them.
	 */
	public static TypeManager tm1;
	public static TypedElement te1, tes1_1, tes1_2, tes1_3;
	public static TypeManager tm2;
	public static TypedElement tei1, tei2, tei3, tei4, tei5, tei6;
	public static TypedElement tes1, tes2, tes3;
	public static TypedElement ted1, ted2, ted3, ted4;
	public static TypedElement teb1, teb2;
	public static TypedElement tepa1, tech1, tech2;
	public static TypedElement tei7, ted5, tech3;
	public static TypeManager tm3;
	public static TypedElement tei3_1, tei3_2, tei3_3;
	public static TypedElement tei3_4, tei3_5, tei3_6, tei3_7;
	public static TypedElement tei3_8, tei3_9, ted3_1, ted3_2, tei3_10;
	
	/** Returns a complete {@link ValidationContext}, conatining all meta model information and additional test values. */
	public static ValidationContext prepareValContext(){
		return prepareGlobalContext().validationCtx;
	}
	
	/** Returns a complete {@link EvaluationContext}, conatining all meta model information and additional test values. */
	public static EvaluationContext prepareGlobalContext(){
		// prepareMetaModel must run before prepareTestData, because the elements are loaded
		// through type managers for td1 to td3 and given values of the properties created there.
		Environment env = EnvHelper.prepareTestEnvironment();
		prepareMetaModel(env);
		prepareTestData(env);
		// The component is fetched by name and cast; its global context also carries the
		// validationCtx that prepareValContext and the parser tests read.
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		return vMgr.globalContext;
	}
	
	/**
	 * Same setup as prepareGlobalContext but without loading elements, for tests that only check
	 * rules against the meta model.
	 */
	public static ValidationContext prepareTestMetaModel(){
		Environment env = EnvHelper.prepareTestEnvironment() ;
		prepareMetaModel(env);
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		return vMgr.globalContext.validationCtx;
	}

	/**
	 * The four types are added to the meta model before any property is created. The primitive
	 * property types are looked up by name in that same meta model, so they come from the
	 * environment rather than from this method.
	 */
	private static void prepareMetaModel(Environment env) {
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		td1 = new TypeDefinition();
		td1.setName("T1");
		td2 = new TypeDefinition();
		td2.setName("T2");
		td3 = new TypeDefinition();
		td3.setName("T3");
		
		// Dependent names T1 as its host type; T1 reaches it through the to-many rel1d, whose
		// reverse reld1 is not made to-many.
		tdd = new TypeDefinition();
		tdd.setName("Dependent");
		tdd.hostType = td1;
		
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		mm.addType(tdd);
		
		// T1, T2 and T3 each get one String, one Integer, one Decimal and one Boolean property,
		// which prepareTestData fills.
		pds1 = new PropertyDefinition(td1, "pds1", mm.getType("String"));
		pdi1 = new PropertyDefinition(td1, "pdi1", mm.getType("Integer"));
		pdd1 = new PropertyDefinition(td1, "pdd1", mm.getType("Decimal"));
		pdb1 = new PropertyDefinition(td1, "pdb1", mm.getType("Boolean"));

		pds2 = new PropertyDefinition(td2, "pds2", mm.getType("String"));
		pdi2 = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pdd2 = new PropertyDefinition(td2, "pdd2", mm.getType("Decimal"));
		pdb2 = new PropertyDefinition(td2, "pdb2", mm.getType("Boolean"));
		
		// pdk2 and pde2 both lead from T2 to T2, are each other's reverse and are both to-many;
		// prepareTestData relates along pdk2 to build a two-level tree of T2 elements.
		pdk2 = new PropertyDefinition(td2, "pdk2", td2);
		pde2 = new PropertyDefinition(td2, "pde2", td2);
		pdk2.reverse = pde2;
		pde2.reverse = pdk2;
		pdk2.setToMany(true);
		pde2.setToMany(true);
		
		pds3 = new PropertyDefinition(td3, "pds3", mm.getType("String"));
		pdi3 = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pdd3 = new PropertyDefinition(td3, "pdd3", mm.getType("Decimal"));
		pdb3 = new PropertyDefinition(td3, "pdb3", mm.getType("Boolean"));
		
		// rel12_so has no reverse, while rel12_ro and rel21_ro form a to-one pair between T1 and
		// T2.
		rel12_so = new PropertyDefinition(td1, "rel12_so", td2);
		rel12_ro = new PropertyDefinition(td1, "rel12_ro", td2);
		rel21_ro = new PropertyDefinition(td2, "rel21_ro", td1);
		rel12_ro.reverse = rel21_ro;
		rel21_ro.reverse = rel12_ro;
		
		// rel13_sm has no reverse and setToMany is not called on it. rel13_rm and rel31_rm form a
		// to-many pair between T1 and T3, which prepareTestData uses to hang T3 elements under T1
		// elements.
		rel13_sm = new PropertyDefinition(td1, "rel13_sm", td3);
		rel13_rm = new PropertyDefinition(td1, "rel13_rm", td3);
		rel31_rm = new PropertyDefinition(td3, "rel31_rm", td1);
		
		rel13_rm.reverse = rel31_rm;
		rel13_rm.setToMany(true);
		rel31_rm.reverse = rel13_rm;
		rel31_rm.setToMany(true);
		
		rel1d = new PropertyDefinition(td1, "rel1d", tdd);
		reld1 = new PropertyDefinition(tdd, "reld1", td1);
		rel1d.reverse = reld1;
		reld1.reverse = rel1d;
		rel1d.setToMany(true);
	}

	/** Loads the test elements; returns <code>null</code> if setting up their values fails. */
	private static Environment prepareTestData(Environment env) {
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
			
		// loadElement numbers are counted separately for each type manager: 0 to 3 for T1, 0 to 11
		// for T3 and 0 to 20 for T2.
		tm1 = mgr.getTypeManager(td1);
		tm2 = mgr.getTypeManager(td2);
		tm3 = mgr.getTypeManager(td3);
		
		/** loading of the test data is carried out manually here. */
		
		// basic level 1
		te1 = tm1.loadElement(0);
		// Every raw value passes through adaptValue of the property it is stored in. Any
		// InvalidArgumentException or EvaluationException from these calls skips the rest of the
		// setup, so later element fields keep their earlier values or stay null.
		try {
			PropertyHandler.setFieldEntry(te1, pds1, pds1.adaptValue("string2"));
			
			// dependent 1
			tes1_1 = tm1.loadElement(1);
			PropertyHandler.setFieldEntry(tes1_1, pds1, pds1.adaptValue("string3"));
			
			// dependent 2
			tei3_1 = tm3.loadElement(0);
			// tes1_1 gets three T3 children over rel13_rm, each related before its Integer is set:
			// pdi3 values 10, 101 and 5, which sum to 116 with a maximum of 101.
			PropertyHandler.relate(tes1_1, rel13_rm, tei3_1, null, true);
			PropertyHandler.setFieldEntry(tei3_1, pdi3, pdi3.adaptValue(10));
			tei3_2 = tm3.loadElement(1);
			PropertyHandler.relate(tes1_1, rel13_rm, tei3_2, null, true);
			PropertyHandler.setFieldEntry(tei3_2, pdi3, pdi3.adaptValue(101));
			tei3_3 = tm3.loadElement(2);
			PropertyHandler.relate(tes1_1, rel13_rm, tei3_3, null, true);
			PropertyHandler.setFieldEntry(tei3_3, pdi3, pdi3.adaptValue(5));
			
			// dependent 3 
			tes1_2 = tm1.loadElement(2);
			PropertyHandler.setFieldEntry(tes1_2, pds1, pds1.adaptValue("string4"));
			
			// dependent 2
			tei3_4 = tm3.loadElement(3);
			// tes1_2 gets four T3 children with pdi3 values 8, 12, 7 and 9, which sum to 36.
			PropertyHandler.relate(tes1_2, rel13_rm, tei3_4, null, true);
			PropertyHandler.setFieldEntry(tei3_4, pdi3, pdi3.adaptValue(8));
			tei3_5 = tm3.loadElement(4);
			PropertyHandler.relate(tes1_2, rel13_rm, tei3_5, null, true);
			PropertyHandler.setFieldEntry(tei3_5, pdi3, pdi3.adaptValue(12));
			tei3_6 = tm3.loadElement(5);
			PropertyHandler.relate(tes1_2, rel13_rm, tei3_6, null, true);
			PropertyHandler.setFieldEntry(tei3_6, pdi3, pdi3.adaptValue(7));
			tei3_7 = tm3.loadElement(6);
			PropertyHandler.relate(tes1_2, rel13_rm, tei3_7, null, true);
			PropertyHandler.setFieldEntry(tei3_7, pdi3, pdi3.adaptValue(9));
			
			// dependent 4
			tes1_3 = tm1.loadElement(3);
			PropertyHandler.setFieldEntry(tes1_3, pds1, pds1.adaptValue("string5"));
			
			// dependent 5
			tei3_8 = tm3.loadElement(7);
			// tes1_3 gets five T3 children. tei3_8, tei3_9 and tei3_10 carry pdi3 values 80, 112
			// and 80, which sum to 272 with 80 appearing twice. ted3_1 and ted3_2 carry only pdd3
			// values 8.5 and 13.23, so two of the five have no pdi3 set.
			PropertyHandler.relate(tes1_3, rel13_rm, tei3_8, null, true);
			PropertyHandler.setFieldEntry(tei3_8, pdi3, pdi3.adaptValue(80));
			tei3_9 = tm3.loadElement(8);
			PropertyHandler.relate(tes1_3, rel13_rm, tei3_9, null, true);
			PropertyHandler.setFieldEntry(tei3_9, pdi3, pdi3.adaptValue(112));
			
			// dependent 6
			ted3_1 = tm3.loadElement(9);
			PropertyHandler.relate(tes1_3, rel13_rm, ted3_1, null, true);
			PropertyHandler.setFieldEntry(ted3_1, pdd3, pdd3.adaptValue(8.5));
			ted3_2 = tm3.loadElement(10);
			PropertyHandler.relate(tes1_3, rel13_rm, ted3_2, null, true);
			PropertyHandler.setFieldEntry(ted3_2, pdd3, pdd3.adaptValue(13.23));
			
			// dependent 7
			tei3_10 = tm3.loadElement(11);
			PropertyHandler.relate(tes1_3, rel13_rm, tei3_10, null, true);
			PropertyHandler.setFieldEntry(tei3_10, pdi3, pdi3.adaptValue(80));

			// basic level 2
			tei1 = tm2.loadElement(0);
			// T2 Integer values are loaded as 1, 2, 5, 4, 7 and 10, which is not sorted order, and
			// tei7 adds -5 further down.
			PropertyHandler.setFieldEntry(tei1, pdi2, pdi2.adaptValue(1));
			tei2 = tm2.loadElement(1);
			PropertyHandler.setFieldEntry(tei2, pdi2, pdi2.adaptValue(2));
			tei3 = tm2.loadElement(2);
			PropertyHandler.setFieldEntry(tei3, pdi2, pdi2.adaptValue(5));
			tei4 = tm2.loadElement(3);
			PropertyHandler.setFieldEntry(tei4, pdi2, pdi2.adaptValue(4));
			tei5 = tm2.loadElement(4);
			PropertyHandler.setFieldEntry(tei5, pdi2, pdi2.adaptValue(7));
			tei6 = tm2.loadElement(5);
			PropertyHandler.setFieldEntry(tei6, pdi2, pdi2.adaptValue(10));
			// The three Strings are loaded as stringS1, stringS3, stringS2, so load order and
			// alphabetical order differ.
			tes1 = tm2.loadElement(6);
			PropertyHandler.setFieldEntry(tes1, pds2, pds2.adaptValue("stringS1"));
			tes2 = tm2.loadElement(7);
			PropertyHandler.setFieldEntry(tes2, pds2, pds2.adaptValue("stringS3"));
			tes3 = tm2.loadElement(8);
			PropertyHandler.setFieldEntry(tes3, pds2, pds2.adaptValue("stringS2"));
			// The Decimals are 0.5, 612.4, 6.0 and the Integer literal 481872 for ted4, passed
			// through the Decimal property's adaptValue; ted5 adds -8.3 later.
			ted1 = tm2.loadElement(9);
			PropertyHandler.setFieldEntry(ted1, pdd2, pdd2.adaptValue(0.5));
			ted2 = tm2.loadElement(10);
			PropertyHandler.setFieldEntry(ted2, pdd2, pdd2.adaptValue(612.4));
			ted3 = tm2.loadElement(11);
			PropertyHandler.setFieldEntry(ted3, pdd2, pdd2.adaptValue(6.0));
			ted4 = tm2.loadElement(12);
			PropertyHandler.setFieldEntry(ted4, pdd2, pdd2.adaptValue(481872));
			teb1 = tm2.loadElement(13);
			PropertyHandler.setFieldEntry(teb1, pdb2, pdb2.adaptValue(true));
			teb2 = tm2.loadElement(14);
			PropertyHandler.setFieldEntry(teb2, pdb2, pdb2.adaptValue(false));
			// tepa1, tech1, tech2 and tech3 receive no primitive values, only pdk2 links.
			tepa1 = tm2.loadElement(15);
			tech1 = tm2.loadElement(16);
			tech2 = tm2.loadElement(17);
			// tech3 takes number 20 and is loaded before tei7 and ted5 take 18 and 19, so every T2
			// number from 0 to 20 is used exactly once.
			tech3 = tm2.loadElement(20);
			// Two levels of pdk2 children: tepa1 holds tech1 and tech2, and tech2 holds tech3.
			PropertyHandler.relate(tepa1, pdk2, tech1, null, true);
			PropertyHandler.relate(tepa1, pdk2, tech2, null, true);
			PropertyHandler.relate(tech2, pdk2, tech3, null, true);
			tei7 = tm2.loadElement(18);
			PropertyHandler.setFieldEntry(tei7, pdi2, pdi2.adaptValue(-5));
			ted5 = tm2.loadElement(19);
			PropertyHandler.setFieldEntry(ted5, pdd2, pdd2.adaptValue(-8.3));
			
		} catch (InvalidArgumentException e) {
			return null;
		} catch (EvaluationException e) {
			return null;
		}
		
		// The environment passed in is returned; prepareGlobalContext reads its result from the
		// VariablesManager instead.
		return env;
	}

}
