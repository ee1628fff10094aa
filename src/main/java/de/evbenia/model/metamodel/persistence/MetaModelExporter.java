/*
 * Exports a metamodel as XML through MetamodelMemento into a resource. It then places mm.xsl, read
 * from the classpath next to this class with the repository name filled in, into the same
 * directory.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.utils.FileUtil;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.persistence.entities.Resource;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class MetaModelExporter {

  public static void exportMetamodel(Resource backupFile, MetaModel mm, String repositoryName) throws IOException {
    Writer w = new BufferedWriter(new OutputStreamWriter(backupFile.getOutputStream()));
    MetamodelMemento modelExport = new MetamodelMemento(mm);
    modelExport.save(mm, w);

    String xsl = "mm.xsl";
    Resource xslFile = backupFile.getDirectory().createResource(xsl);
    // An mm.xsl already in the directory is kept and never overwritten.
    if (!xslFile.exists()) {
      xslFile.write(getMetaModelXSL(repositoryName));
    }
  }

  /**
   * Returns null for an empty stylesheet. Otherwise each "#metamodelname#" becomes "MetaModel "
   * plus the name, so "Test repository" gives "MetaModel Test repository".
   */
  private static String getMetaModelXSL(String repositoryName) throws IOException {
    InputStream is = MetaModelExporter.class.getResourceAsStream("mm.xsl");
    String xsl = FileUtil.read(is);
    if (xsl == null || xsl.isEmpty()) {
      return null;
    } else {
      xsl = xsl.replaceAll("#metamodelname#", "MetaModel " + repositoryName);
      return xsl;
    }
  }

}
