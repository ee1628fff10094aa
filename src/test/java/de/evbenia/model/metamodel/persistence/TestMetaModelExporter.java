/*
 * Builds a metamodel with two types and one property, and exports it into a test resource manager.
 * It checks that the XML and mm.xsl files exist and compares the exported XML character by
 * character.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManagerForTest;

import org.junit.Assert;
import org.junit.Test;

public class TestMetaModelExporter {
  private static final String NL = "\r\n";

  @Test
  public void testExportMetamodel() throws Exception {
    MetaModel mm = new MetaModel();
    TypeDefinition tp = new TypeDefinition();
    tp.setName("TestType");
    mm.addType(tp);
    tp.setStringRep("NickName");
    tp.description = "Comment";
    tp.responsible = "Responsible";

    TypeDefinition ttp = new TypeDefinition();
    ttp.setName("TargetType");
    mm.addType(ttp);

    // The expected XML lists prop1 under TestType, so this constructor attaches the property to
    // tp.
    PropertyDefinition pdf = new PropertyDefinition(tp, "prop1",ttp);
    pdf.setToMany(true);
    pdf.setValues("eins, zwei, drei");
    pdf.defltHeadline = "display name";
    pdf.description = "Comment";
    pdf.responsible = "Responsibility";

    ResourceManagerForTest manager = new ResourceManagerForTest();
    Resource root = manager.getRoot();
    // Paths are given relative here, while keys in manager.files start with "/".
    Resource backupFile = root.createResource("exportTest/exportedMM.xml");
    MetaModelExporter.exportMetamodel(backupFile, mm, "Test repository");

    Assert.assertTrue(manager.files.containsKey("/exportTest/exportedMM.xml"));
    Assert.assertTrue(manager.files.containsKey("/exportTest/mm.xsl"));

    String xml = null;
    Resource exportedFile = root.createResource("exportTest/exportedMM.xml");
    xml = exportedFile.read();
    // Attributes without a set value, such as id or color, do not appear, and the remaining ones
    // follow the order in MetamodelMemento.init. typeRef is written as the target's name, and each
    // line ends with CRLF. dfltHLTitle appears because "display name" differs from "prop1".
    String expected = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NL
                    + MetamodelMemento.STYLESHEET
                    + "<metaModel>" + NL
                    + "  <type name=\"TestType\" stringRep=\"NickName\" description=\"Comment\" responsible=\"Responsible\">" + NL
                    + "    <property name=\"prop1\" typeRef=\"TargetType\" toMany=\"true\" values=\"eins, zwei, drei\" dfltHLTitle=\"display name\" description=\"Comment\" responsible=\"Responsibility\"/>" + NL
                    + "  </type>" + NL
                    + "  <type name=\"TargetType\"/>" + NL
                    + "</metaModel>" + NL;
    Assert.assertEquals("element should be converted to xml ", expected, xml);
  }

}
