/*
 * Checks that MetamodelMemento turns a MetaModel into indented XML text and reads such text back
 * into a new model. The two marshal tests build the same types and properties and compare the
 * whole output string, including the XML declaration, the memento's STYLESHEET prefix and CRLF
 * line endings. They differ only in the static ModelHistoryManager.captureHistory flag, which
 * decides which history value is left out as the default. The load test parses hand-written XML,
 * once with the flag off and once with it on, and checks names, cross-references, value lists and
 * history numbers. Each test that turns the flag on sets it back to false at its end, because the
 * flag is global state that later tests also read.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.io.StringReader;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * test marshalling and unmarshalling of metamodel
 */
public class TestMetamodelMemento
{
	/** Windows new lines*/
	private static final String NL = "\r\n";

	/**
	 * Marshals with captureHistory at its default of off, first for a single bare type and then
	 * after the same model has been extended, so it covers both the minimal element form and every
	 * optional attribute.
	 */
	@Test
	public void testMarshalWOLicense() throws Exception
	{
		MetaModel mm = new MetaModel();
		// The memento is created before any type is added, and the second marshal below still sees
		// the later additions, so marshal reads the model's current state each time it is called.
		MetamodelMemento memento = new MetamodelMemento(mm);
		
		TypeDefinition td = new TypeDefinition();
		td.setName("TestType");
		mm.addType(td);
		
		String xml = memento.marshal();
		
		// A type with nothing set but its name is written as a self-closing element, and marshal
		// adds version="1" to the root even though the model never set it.
		String expected = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NL + 
			MetamodelMemento.STYLESHEET +
			"<metaModel version=\"1\">" + NL +
			"  <type name=\"TestType\"/>" + NL +
			"</metaModel>" + NL;
		
		Assert.assertEquals("element should be converted to xml ", expected, xml);
		
		TypeDefinition ttd = new TypeDefinition();
		ttd.setName("TargetType");
		
		TypeDefinition rtd = new TypeDefinition();
		rtd.setName("RequiredOfType");
		
		// hostType is written as the requiredOf attribute holding the host's name; rtd only joins
		// the model later, before the next marshal.
		td.hostType = rtd;
		td.setStringRep("NickName");
		td.description = "Comment";
		td.responsible = "Responsible";
		
		mm.addType(ttd);
		mm.addType(rtd);
		
		// The property is never added to td by hand, yet the expected XML lists it under TestType,
		// so the constructor attaches it to its owner in construction order.
		PropertyDefinition pd = new PropertyDefinition(td,"prop1",ttd);
		pd.setToMany(true);
		pd.setValues("eins, zwei, drei");
		pd.defltHeadline = "display name";
		pd.description = "Comment";
		pd.responsible = "Responsibility";
		
		// With the flag off, history 0 is the default and no history attribute is written for it.
		PropertyDefinition pds = new PropertyDefinition(td,"pds",BaseTypeFactory.getStringType());
		pds.history = 0;
		
		// Outside its default, history 1 is written as history="yes".
		PropertyDefinition pdi = new PropertyDefinition(td,"pdi",BaseTypeFactory.getIntegerType());
		pdi.history = 1;
		
		// History 2 is written as history="lastOnly" whatever the flag says.
		PropertyDefinition pdd = new PropertyDefinition(td,"pdd",BaseTypeFactory.getDateType());
		pdd.history = 2;			
		
		// rpd is owned by TargetType and shows up there as a plain property; pd.reverse is written
		// on prop1 only as the name of that property.
		PropertyDefinition rpd = new PropertyDefinition(ttd,"reverse",td);
		pd.reverse = rpd;
		
		// Types come out in addType order: TestType, TargetType, RequiredOfType. Within each type,
		// properties keep the order in which they were constructed.
		xml = memento.marshal();
		
		expected = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NL + 
			MetamodelMemento.STYLESHEET +
			"<metaModel version=\"1\">" + NL +
			"  <type name=\"TestType\" requiredOf=\"RequiredOfType\" stringRep=\"NickName\" description=\"Comment\" responsible=\"Responsible\">" + NL +
			"    <property name=\"prop1\" typeRef=\"TargetType\" toMany=\"true\" reverse=\"reverse\" values=\"eins, zwei, drei\" dfltHLTitle=\"display name\" description=\"Comment\" responsible=\"Responsibility\"/>" + NL +
			"    <property name=\"pds\" typeRef=\"String\"/>" + NL +
			"    <property name=\"pdi\" typeRef=\"Integer\" history=\"yes\"/>" + NL +
			"    <property name=\"pdd\" typeRef=\"Date\" history=\"lastOnly\"/>" + NL +
			"  </type>" + NL + 
			"  <type name=\"TargetType\">" + NL + 
			"    <property name=\"reverse\" typeRef=\"TestType\"/>" + NL + 
			"  </type>" + NL + 
			"  <type name=\"RequiredOfType\"/>" + NL + 
			"</metaModel>" + NL;			

		Assert.assertEquals("element should be converted to xml ", expected, xml);
	}
	
	/**
	 * Builds the same model as the first test but with captureHistory on, where the defaults swap:
	 * history 1 is now left out and 0 is written as history="no".
	 */
	@Test
	public void testMarshalW_License() throws Exception
	{
		// Must be set before marshal, because the flag decides which history value counts as the
		// default.
		ModelHistoryManager.captureHistory = true;
		
		MetaModel mm = new MetaModel();
		MetamodelMemento memento = new MetamodelMemento(mm);
		
		TypeDefinition td = new TypeDefinition();
		td.setName("TestType");
		mm.addType(td);
				
		TypeDefinition ttd = new TypeDefinition();
		ttd.setName("TargetType");
		
		TypeDefinition rtd = new TypeDefinition();
		rtd.setName("RequiredOfType");
		
		td.hostType = rtd;
		td.setStringRep("NickName");
		td.description = "Comment";
		td.responsible = "Responsible";
		
		mm.addType(ttd);
		mm.addType(rtd);
		
		PropertyDefinition pd = new PropertyDefinition(td,"prop1",ttd);
		pd.setToMany(true);
		pd.setValues("eins, zwei, drei");
		pd.defltHeadline = "display name";
		pd.description = "Comment";
		pd.responsible = "Responsibility";
		
		PropertyDefinition pds = new PropertyDefinition(td,"pds",BaseTypeFactory.getStringType());
		pds.history = 0;
		
		PropertyDefinition pdi = new PropertyDefinition(td,"pdi",BaseTypeFactory.getIntegerType());
		pdi.history = 1;
		
		PropertyDefinition pdd = new PropertyDefinition(td,"pdd",BaseTypeFactory.getDateType());
		pdd.history = 2;			
		
		PropertyDefinition rpd = new PropertyDefinition(ttd,"reverse",td);
		pd.reverse = rpd;
		
		String xml = memento.marshal();
		
		String expected = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NL + 
			MetamodelMemento.STYLESHEET +
			"<metaModel version=\"1\">" + NL +
			"  <type name=\"TestType\" requiredOf=\"RequiredOfType\" stringRep=\"NickName\" description=\"Comment\" responsible=\"Responsible\">" + NL +
			"    <property name=\"prop1\" typeRef=\"TargetType\" toMany=\"true\" reverse=\"reverse\" values=\"eins, zwei, drei\" dfltHLTitle=\"display name\" description=\"Comment\" responsible=\"Responsibility\"/>" + NL +
			"    <property name=\"pds\" typeRef=\"String\" history=\"no\"/>" + NL +
			"    <property name=\"pdi\" typeRef=\"Integer\"/>" + NL +
			"    <property name=\"pdd\" typeRef=\"Date\" history=\"lastOnly\"/>" + NL +
			"  </type>" + NL + 
			"  <type name=\"TargetType\">" + NL + 
			"    <property name=\"reverse\" typeRef=\"TestType\"/>" + NL + 
			"  </type>" + NL + 
			"  <type name=\"RequiredOfType\"/>" + NL + 
			"</metaModel>" + NL;			

		Assert.assertEquals("element should be converted to xml ", expected, xml);
		
		// Resets the shared flag so that later tests marshal with it off.
		ModelHistoryManager.captureHistory = false;
	}
	
	/**
	 * Loads XML into fresh models and checks every field the marshal tests write, including how a
	 * missing history attribute is read under each flag setting.
	 */
	@Test
	public void testLoad() throws Exception
	{	
		// No model is passed in because loadAndInstantiate builds and returns its own.
		MetamodelMemento memento = new MetamodelMemento(null);

		// The root here has no version attribute, and loading still succeeds.
		String expected = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NL + 
			MetamodelMemento.STYLESHEET +
			"<metaModel>" + NL +
			"  <type name=\"TestType1\"/>" + NL +				
			"</metaModel>" + NL;
		
		MetaModel mm = null;
        mm = memento.loadAndInstantiate(new StringReader(expected));
		
		// A count of 1 shows that built-in types such as String are not among the user types.
		TypeDefinition[] types = mm.getUserTypes();
		
		Assert.assertEquals("Types size", 1, types.length);
		
		for (TypeDefinition td : types)
		{
			Assert.assertEquals("TestType1", td.getName());
			Assert.assertEquals(null, td.hostType);
			Assert.assertEquals(null, td.getStringRep());
			Assert.assertEquals(null, td.description);
			Assert.assertEquals(null, td.responsible);					
		}
		
		// This input also carries dontCopy="true", which marshal never produced above; nothing
		// below checks its effect. pds has no history attribute, so the flag decides its value.
		expected = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NL + 
			MetamodelMemento.STYLESHEET +
			"<metaModel>" + NL +
			"  <type name=\"TestType\" requiredOf=\"RequiredOfType\" stringRep=\"NickName\" description=\"Comment\" responsible=\"Responsible\">" + NL +
			"    <property name=\"prop1\" typeRef=\"TargetType\" toMany=\"true\" dontCopy=\"true\" reverse=\"reverse\" values=\"eins, zwei, drei\" dfltHLTitle=\"display name\" description=\"Comment\" responsible=\"Responsibility\"/>" + NL +
			"    <property name=\"pds\" typeRef=\"String\"/>" + NL +
			"    <property name=\"pdi\" typeRef=\"Integer\" history=\"yes\"/>" + NL +
			"    <property name=\"pdd\" typeRef=\"Date\" history=\"lastOnly\"/>" + NL +
			"  </type>" + NL + 
			"  <type name=\"TargetType\">" + NL + 
			"    <property name=\"reverse\" typeRef=\"TestType\"/>" + NL + 
			"  </type>" + NL + 
			"  <type name=\"RequiredOfType\"/>" + NL + 
			"</metaModel>" + NL;			
		
		// Each load uses a new memento with a null model, as in the first load.
		memento = new MetamodelMemento(null);
        mm = memento.loadAndInstantiate(new StringReader(expected));
		
		types = mm.getUserTypes();
		
		Assert.assertEquals("Types size", 3, types.length);
		
		// Types are returned in document order.
		TypeDefinition td = types[0];
		Assert.assertEquals("TestType", td.getName());
		// requiredOf names a type that appears later in the document, yet it resolves to that same
		// instance, so name references are resolved only after all types have been read.
		Assert.assertEquals(types[2], td.hostType);
		Assert.assertEquals("NickName", td.getStringRep());
		Assert.assertEquals("Comment", td.description);
		Assert.assertEquals("Responsible", td.responsible);
		
		TypeDefinition ttd = types[1];
		Assert.assertEquals("TargetType", ttd.getName());
		Assert.assertEquals(null, ttd.hostType);
		Assert.assertEquals(null, ttd.getStringRep());
		Assert.assertEquals(null, ttd.description);
		Assert.assertEquals(null, ttd.responsible);
		
		Assert.assertEquals("RequiredOfType", types[2].getName());
		
		PropertyDefinition[] props = td.getPropDefs();
		
		Assert.assertEquals("Props size", 4, props.length);
		
		PropertyDefinition pd = props[0];
		Assert.assertEquals("prop1", pd.getName());
		Assert.assertTrue(td == pd.getOwner());
		Assert.assertTrue(ttd == pd.getType());
		Assert.assertTrue(pd.isToMany());
		// The reverse name is looked up among the properties of the referenced type, TargetType,
		// and gives the same object that getPropDef returns there.
		Assert.assertEquals(ttd.getPropDef("reverse"),pd.reverse);
		
		// The values string is split at commas and the parts trimmed: "eins, zwei, drei" gives the
		// three entries eins, zwei and drei, with no leading spaces.
		List<String> list = pd.getValuesList();
		Assert.assertEquals(3,list.size());
		Assert.assertEquals("eins",list.get(0));
		Assert.assertEquals("zwei",list.get(1));
		Assert.assertEquals("drei",list.get(2));
		
		Assert.assertEquals("display name", pd.defltHeadline);
		Assert.assertEquals("Comment", pd.description);
		Assert.assertEquals("Responsibility", pd.responsible);
		
		PropertyDefinition pds = props[1];
		Assert.assertEquals("pds", pds.getName());
		Assert.assertTrue(td == pds.getOwner());
		Assert.assertTrue(BaseTypeFactory.getStringType() == pds.getType());
		// With the flag off, a missing history attribute reads back as 0, which matches the value
		// marshal leaves out in that state.
		Assert.assertEquals(0,pds.history);
		
		PropertyDefinition pdi = props[2];
		Assert.assertEquals("pdi", pdi.getName());
		Assert.assertTrue(td == pdi.getOwner());
		Assert.assertTrue(BaseTypeFactory.getIntegerType() == pdi.getType());
		Assert.assertEquals(1,pdi.history);
		
		PropertyDefinition pdd = props[3];
		Assert.assertEquals("pdd", pdd.getName());
		Assert.assertTrue(td == pdd.getOwner());
		Assert.assertTrue(BaseTypeFactory.getDateType() == pdd.getType());
		Assert.assertEquals(2,pdd.history);						
		
		// Loads the same XML again with the flag on, to show that reading a missing history
		// attribute also depends on it.
		ModelHistoryManager.captureHistory = true;
		
		memento = new MetamodelMemento(null);
        mm = memento.loadAndInstantiate(new StringReader(expected));
		
		types = mm.getUserTypes();
		
		Assert.assertEquals("Types size", 3, types.length);
		
		td = types[0];
		Assert.assertEquals("TestType", td.getName());
		Assert.assertEquals(types[2], td.hostType);
		Assert.assertEquals("NickName", td.getStringRep());
		Assert.assertEquals("Comment", td.description);
		Assert.assertEquals("Responsible", td.responsible);
		
		ttd = types[1];
		Assert.assertEquals("TargetType", ttd.getName());
		Assert.assertEquals(null, ttd.hostType);
		Assert.assertEquals(null, ttd.getStringRep());
		Assert.assertEquals(null, ttd.description);
		Assert.assertEquals(null, ttd.responsible);
		
		Assert.assertEquals("RequiredOfType", types[2].getName());
		
		props = td.getPropDefs();
		
		Assert.assertEquals("Props size", 4, props.length);
		
		pd = props[0];
		Assert.assertEquals("prop1", pd.getName());
		Assert.assertTrue(td == pd.getOwner());
		Assert.assertTrue(ttd == pd.getType());
		Assert.assertTrue(pd.isToMany());
		Assert.assertEquals(ttd.getPropDef("reverse"),pd.reverse);
		
		list = pd.getValuesList();
		Assert.assertEquals(3,list.size());
		Assert.assertEquals("eins",list.get(0));
		Assert.assertEquals("zwei",list.get(1));
		Assert.assertEquals("drei",list.get(2));
		
		Assert.assertEquals("display name", pd.defltHeadline);
		Assert.assertEquals("Comment", pd.description);
		Assert.assertEquals("Responsibility", pd.responsible);
		
		pds = props[1];
		Assert.assertEquals("pds", pds.getName());
		Assert.assertTrue(td == pds.getOwner());
		Assert.assertTrue(BaseTypeFactory.getStringType() == pds.getType());
		// With the flag on, the missing attribute now reads as 1, the value marshal leaves out in
		// that state; pdi's explicit "yes" is also 1.
		Assert.assertEquals(1,pds.history);
		
		pdi = props[2];
		Assert.assertEquals("pdi", pdi.getName());
		Assert.assertTrue(td == pdi.getOwner());
		Assert.assertTrue(BaseTypeFactory.getIntegerType() == pdi.getType());
		Assert.assertEquals(1,pdi.history);
		
		pdd = props[3];
		Assert.assertEquals("pdd", pdd.getName());
		Assert.assertTrue(td == pdd.getOwner());
		Assert.assertTrue(BaseTypeFactory.getDateType() == pdd.getType());
		Assert.assertEquals(2,pdd.history);						
		
		// Resets the shared flag after the second load.
		ModelHistoryManager.captureHistory = false;
	}
}
