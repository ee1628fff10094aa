/*
 * Exercises MetaModelManager together with MetaModelLoader and RepositoryPersistor. One test
 * writes metamodel XML into a repository zip and reloads it through a second persistor. It then
 * checks type order, lookup by name and the reverse link. Another test loads a repository without
 * a metamodel and checks the five base types. The third exports a one-type metamodel and checks
 * both the XML and the stylesheet written beside it.
 */
package de.evbenia.model.metamodel.process;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.environment.Environment;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.metamodel.persistence.MetamodelMemento;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

public class TestMetaModelManager {

	/**
	 * Windows line endings are used for the generated XML.
	 */
	private static final String NL = "\r\n";

	@Test
	public void testMMM() throws Exception {
		Environment env = TestEnvironment.getInstance();
		
		RepositoryPersistor pers = new RepositoryPersistor();
		env.addComponent(pers);
		pers.initialize(env);
		
		String xml = getXML();
		byte[] bytes = StringUtil.toByteArray(xml);
		
		pers.setMetaModel(bytes);
		// The loader later reads the metamodel from this zip, not from the bytes in memory.
		pers.writeZipFile();
		
		// create a new repository and take over the policy
		RepositoryPersistor pers2 = new RepositoryPersistor();
		// pers2 reuses the policy of pers, so the zip loaded below is the one written above.
		pers2.policy = pers.policy;
		
		// mmm is never initialized here, so the loader is wired up by hand instead of being
		// registered by initialize.
		MetaModelManager mmm = new MetaModelManager();
		MetaModelLoader loader = new MetaModelLoader(mmm);
		loader.setRepositoryPersistor(pers2);
		Assert.assertFalse(mmm.hasUserTypes());
		pers2.loadZipFile();
		loader.loadData();

		Assert.assertTrue(mmm.hasUserTypes());
		
		TypeDefinition[] userTypes = mmm.getUserTypes();
		// The XML declares TestType, TargetType and RequiredOfType.
		Assert.assertEquals(3, userTypes.length);
		
		// The assertion requires the types to be kept in document order, so index 1 must be
		// TargetType.
		TypeDefinition secondType = userTypes[1];
		TypeDefinition targetType = mmm.getUserType("TargetType");
		Assert.assertEquals(secondType, targetType);
		
		// prop1 declares reverse="reverse" with typeRef TargetType, so loading must resolve it to
		// the property named reverse in TargetType.
		Assert.assertEquals(secondType.getPropDef("reverse"), userTypes[0].getPropDef("prop1").reverse);
		
	}
	
	@Test
	public void testNewMM() throws Exception {
		Environment env = TestEnvironment.getInstance();
		
		RepositoryPersistor pers = new RepositoryPersistor();
		env.addComponent(pers);
		pers.initialize(env);
		
		MetaModelManager mmm = new MetaModelManager();
		MetaModelLoader loader = new MetaModelLoader(mmm);
		loader.setRepositoryPersistor(pers);
		// No metamodel was stored in this repository, so loading yields no user types.
		loader.loadData();

		Assert.assertFalse(mmm.hasUserTypes());
		TypeDefinition[] baseTypes = mmm.getBaseTypes();
		Assert.assertEquals(5, baseTypes.length);
		Assert.assertEquals("String", baseTypes[0].getName());
		Assert.assertEquals("Integer", baseTypes[1].getName());
		Assert.assertEquals("Decimal", baseTypes[2].getName());
		Assert.assertEquals("Boolean", baseTypes[3].getName());
		Assert.assertEquals("Date", baseTypes[4].getName());
	}
	
	@Test
	public void testExportMetamodel() throws Exception {
		Environment env = TestEnvironment.getInstance();
		MetaModelManager mmm = new MetaModelManager();
		// initialize stores env; exportMetamodel later reads the repository folder name from it.
		mmm.initialize(env);
		TypeDefinition td = new TypeDefinition();
		td.setName("Exported");
		mmm.getMetaModel().addType(td);
		// A fresh temporary folder keeps mm.xsl, written beside the export, apart from other runs.
		File file = new File(Files.createTempDirectory("evbenia-export").toFile(), "exported.xml");
		mmm.exportMetamodel(file.getPath());
		// This removes the listeners added by initialize from the static Notifier before other
		// tests run.
		mmm.dispose();

		// A type without properties is expected to be written as a self-closing element.
		Assert.assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<type name=\"Exported\"/>"));
		String xsl = new String(Files.readAllBytes(new File(file.getParentFile(), "mm.xsl").toPath()), StandardCharsets.UTF_8);
		// exportMetamodel passes the repository folder name, which the stylesheet is expected to
		// embed in its title.
		Assert.assertTrue(xsl.contains("MetaModel " + env.policy.getRepositoryFile().getParentFile().getName()));
	}
	
	private String getXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(NL);
		// The stylesheet header is taken from MetamodelMemento, so the test input matches what the
		// code itself emits.
		xml.append(MetamodelMemento.STYLESHEET);
		xml.append("<metaModel>").append(NL);
		// TestType refers to types declared later, so loading has to resolve forward references.
		xml.append("  <type name=\"TestType\" requiredOf=\"RequiredOfType\" stringRep=\"NickName\" values=\"FALSE,TRUE\" description=\"Comment\" responsible=\"Responsibility\">").append(NL);
		xml.append("    <property name=\"strg\" typeRef=\"String\"/>").append(NL);
		xml.append("    <property name=\"intg\" typeRef=\"Integer\"/>").append(NL);
		xml.append("    <property name=\"prop1\" typeRef=\"TargetType\" toMany=\"true\" dontCopy=\"true\" reverse=\"reverse\" values=\"eins, zwei, drei\" dfltHLTitle=\"display name\" description=\"Comment\" responsible=\"Responsibility\"/>").append(NL);
		xml.append("    <property name=\"bool\" typeRef=\"Boolean\"/>").append(NL);
		xml.append("    <property name=\"dec\" typeRef=\"Decimal\"/>").append(NL);
		xml.append("  </type>").append(NL);
		xml.append("  <type name=\"TargetType\">").append(NL);
		// This property points back to TestType, closing the cycle that the reverse check depends
		// on.
		xml.append("    <property name=\"reverse\" typeRef=\"TestType\"/>").append(NL);
		xml.append("  </type>").append(NL);
		xml.append("  <type name=\"RequiredOfType\"/>").append(NL);
		xml.append("</metaModel>").append(NL);
		return xml.toString();
	}

}
