/*
 * Loads the metamodel from the repository into the manager's MetaModel, then checks and updates
 * it. setRepositoryPersistor must run before loadData and initializeData, since both read pers.
 * loadData parses the stored XML into the manager's model and sends MM_DATA_LOADED. initializeData
 * then checks every user type's property definitions and clears value lists of date properties.
 * For repositories below version 5302 it rewrites number formats, stores the re-marshalled XML and
 * sets the manager's finalDirty flag. It also reads admin history records of the metamodel, while
 * change records are neither read nor applied.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;

public class MetaModelLoader implements IDataLoader, IAdminHistoryLoader {

  /**
   * Static and shared by all loaders; listeners get the manager's MetaModel, and dispose hands
   * this event to Notifier.removeListener.
   */
  public static EventType MM_DATA_LOADED = new EventType();
  private RepositoryPersistor pers;
  private MetamodelMemento memento;
  private final MetaModelManager mmm;

  public MetaModelLoader(MetaModelManager mmm) {
    this.mmm = mmm;
    // The memento holds the manager's current MetaModel, so loading fills that instance instead of
    // creating a new one.
    this.memento = new MetamodelMemento(mmm.getMetaModel());
  }

  public void setRepositoryPersistor(RepositoryPersistor pers) {
    this.pers = pers;
  }

  public double getPriorityLevel() {
    return 3.0;
  }

  public II18nMsg getLoadDescription() {
    return I18NKeys.mmLoadTask;
  }

  public II18nMsg getInitDescription() {
    return I18NKeys.mmInitTask;
  }

  public void dispose() {
    Notifier.removeListener(MM_DATA_LOADED);
  }

  public void loadData() throws InconsistentDataStructureException{
    // Without a repository file nothing is parsed, but the event is still sent with the manager's
    // current model.
    if (pers.hasRepositoryFile()) {
      try {
        memento.loadAndInstantiate(new StringReader(pers.getMetaModel()));
      } catch (IOException e) {
        // Read or parse failures surface as InconsistentDataStructureException, with the
        // IOException as cause.
        throw new InconsistentDataStructureException(
            "Cannot load Meta Model from repository.", e);
      }
    }
    Notifier.notify(MM_DATA_LOADED, this.mmm.getMetaModel());
  }

  /**
   * Validate type definitions:
   * <ul>
   * <li>all property definitions of the user types exist</li>
   * <li>all property definitions use existing types or target types</li>
   * </ul>
   * Number formats of repositories older than version 5302 are converted.
   *
   * @throws CompositeProblemException
   */
  public void initializeData() throws CompositeProblemException {
    // Errors are collected under this cover message and thrown together at the end, so one bad
    // property does not hide the others.
    Message problems = Message.createCoverMessage(this, new I18NWrapper("Cannot load Meta Model from repository."));
    // One formatter is reused for every converted property; setInteger and setOldPattern reset it
    // before each use.
    NumberFormatter nf = new NumberFormatter("", false, true);
    StringBuilder changes = new StringBuilder();

    int check; // TODO fuer Versionsabhaengigkeit der falschen Zahlenformate
    // rausnehmen
    for (TypeDefinition td : this.mmm.getUserTypes()) {
      for (PropertyDefinition pd : td.getPropDefs()) {
        // A null definition or a missing type is recorded as an error, and continue skips the
        // remaining steps for that property.
        if (pd == null) {
          problems.addError(new I18NWrapper("Type '" + td.getName() + "' has an invalid property."), null);
          continue;
        }
        if (pd.getType() == null) {
          problems.addError(new I18NWrapper("Property '" + pd.getName() + "' has an invalid type." ), null);
          continue;
        }
        // Date-typed properties always lose their value list.
        if(pd.getType() == BaseTypeFactory.getDateType()){
          pd.setValues(null);
        }
        try {
          if(pd.defltFormat != null){
            check = pers.getVersion();
            // Conversion needs a default format, a version below 5302 and the integer or decimal
            // base type. For example, an integer property in a version 5000 repository gets its
            // format rebuilt by the formatter, and a line "name: old=... new=..." is added to
            // changes.
            if(check < 5302 && (pd.getType() == BaseTypeFactory.getIntegerType() || pd.getType() == BaseTypeFactory.getDecimalType())){
            nf.setInteger(pd.getType() == BaseTypeFactory.getIntegerType());
            nf.setOldPattern(pd.defltFormat);
              String newFormat = nf.getPattern();
              changes.append(pd.getPropName()).append(": old=\"").append(pd.defltFormat).append("\" new=\"").append(newFormat).append("\"\r\n");
              pd.defltFormat = newFormat;
          }
          }
        } catch (InconsistentDataStructureException e) {
        } // bislang alles nur Warnungen, koennte spaeter evtl. einen Fehler werfen
      }
    }
    // nun aber die Neu-Marshalling
    if(changes.length() > 0){
      Logger.logInternalError(this, "MM number formats updated\n" + changes.toString(), null, new Object[]{});
      this.pers.setMetaModel(StringUtil.toByteArray(this.memento.marshal()));
      this.mmm.finalDirty = true;
    }
    // On errors the exception is thrown with severity 5 before assignIds, so ids are assigned only
    // to a model without problems.
    if (!problems.isEmpty()) {
      problems.severity = 5;
        throw new CompositeProblemException(problems);
    }
    mmm.assignIds();
  }

  public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
    return null;
  }

  public boolean applyChangeItem(IChangeItem item, long lastModified) {
    return false;
  }

  public void finalizeChangeRecordReading() {
  }

  public int getAdminHistoryRecordType() {
    return 3;
  }

  public IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in) throws IOException {
    // Reading a history record is delegated entirely to MMHistoryDataRecord.load.
    return MMHistoryDataRecord.load(in);
  }
  
}
