/*
 * Maps a MetaModel to and from XML through XMLMemento. The root "metaModel" holds "type" children
 * taken from the types field, each with "property" children taken from propDefs. Output starts
 * with a stylesheet instruction pointing at mm.xsl, the file MetaModelExporter writes. References
 * stored as names (requiredOf, typeRef, reverse) are turned back into objects in afterLoad, once
 * all types exist. marshal sets the model version to 1 before writing.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.xml.Attribute;
import de.evbenia.core.xml.AttributeDefinition;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

public class MetamodelMemento extends XMLMemento {

  //<?xml-stylesheet type="text/xsl" href="mm.xsl" ?>
  public static final String STYLESHEET = "<?xml-stylesheet type=\"text/xsl\" href=\"mm.xsl\" ?>"
      + System.getProperty("line.separator");

  private MetaModel mm;

  public MetamodelMemento(MetaModel mm) {
    super(STYLESHEET);
    this.mm = mm;
  }

  @Override
  protected NodeDefinition init() {
    // Loading fills the held model when one is set. Only when it is null is a new instance created
    // reflectively, and that instance is kept so later marshal calls write it.
    NodeDefinition mm = new NodeDefinition("metaModel", MetaModel.class) {

      @Override
      protected Object createRootInstance(Class<?> rootClass) throws InstantiationException, IllegalAccessException {
        if (MetamodelMemento.this.mm != null) {
          return MetamodelMemento.this.mm;
        } else {
          MetamodelMemento.this.mm =(MetaModel)super.createRootInstance(rootClass);
          return MetamodelMemento.this.mm;
        }
      }
    };

    mm.addAttribute("version");

    NodeDefinition typeDef = mm.addNode("type", "types");
    typeDef.addAttribute("name");
    typeDef.addAttribute("id");
    // The host type is written by name; afterLoad resolves it through getUserType.
    typeDef.addAttribute(new AttributeDefinition("requiredOf", "hostType") {
      @Override
      protected String valueToString(Object value, Object element) {
        return ((TypeDefinition) value).getName();
      }
    });
    typeDef.addAttribute("stringRep");
    typeDef.addAttribute("description");
    typeDef.addAttribute("responsible");
    typeDef.addAttribute("x");
    typeDef.addAttribute("y");
    typeDef.addAttribute("addWidth");
    typeDef.addAttribute("addHeight");
    typeDef.addAttribute("color");
    typeDef.addAttribute("history");

    NodeDefinition propDef = typeDef.addNode("property", "propDefs");
    propDef.addAttribute("name");
    propDef.addAttribute("id");
    propDef.addAttribute("typeRef");
    propDef.addAttribute("toMany");
    propDef.addAttribute("copy");
    propDef.addAttribute("unique");
    propDef.addAttribute("history");

    propDef.addAttribute("dfltValue");

    propDef.addAttribute("primary");
    // The reverse property is written by name and resolved in afterLoad against the property's own
    // type.
    propDef.addAttribute(new AttributeDefinition("reverse", "reverse") {
      @Override
      protected String valueToString(Object value, Object element) {
        return ((PropertyDefinition) value).getName();
      }
    });
    propDef.addAttribute("values");

    // A headline equal to the property name is written as an empty string. For example, prop1 with
    // headline "prop1" gives "", while "display name" is written as is.
    propDef.addAttribute(new AttributeDefinition("dfltHLTitle", "defltHeadline") {
      @Override
      protected String valueToString(Object value, Object element) {
        PropertyDefinition pd = ((PropertyDefinition) element);
        if (pd.getName().equals(value)) {
          return "";
        } else {
          return value.toString();
        }
      }
    });
    propDef.addAttribute("defltFormat");
    propDef.addAttribute("description");
    propDef.addAttribute("responsible");
    propDef.addAttribute("defaultPrivilege", "defaultPrivilegeString");

    return mm;
  }

  @Override
  public synchronized MetaModel loadAndInstantiate(Reader input) throws IOException {
    return (MetaModel) super.loadAndInstantiate(input);
  }

  @Override
  protected void afterLoad(Tag rootTag, Object root) {
    MetaModel mm = (MetaModel) root;

    Attribute a;
    // Types are walked in document order; each tag's element is the object created for it during
    // loading.
    List<Tag> types = rootTag.getChildren("type");
    for (Tag typeTag : types) {
      a = typeTag.getAttribute("requiredOf");
      if (a != null) {
        ((TypeDefinition) typeTag.element).hostType = mm.getUserType(a.value);
      }
      List<Tag> props = typeTag.getChildren("property");
      for (Tag p : props) {
        PropertyDefinition pd = (PropertyDefinition) p.element;
        a = p.getAttribute("typeRef");
        if (a != null) {
          String typename = a.value;
          TypeDefinition td = mm.getType(typename);
          // An unknown type name leaves the property's type unchanged. If the type is still null,
          // the reverse lookup is skipped because it needs the type.
          if (td != null) {
            pd.setType(td);
          }
          if (pd.getType() == null) {
            continue;
          }
        }

        a = p.getAttribute("reverse");
        if (a != null) {
          pd.reverse = pd.getType().getPropDef(a.value);
        }
      }
    }
  }

  /**
   * Throws when no model is set; the version is written into the model object itself.
   */
  public String marshal() {
    if (mm == null) {
      throw new RuntimeException("Internal programming error: cannot marshal; no metamodel set");
    }
    mm.version = 1;
    return marshal(mm);
  }
}
