/*
 * Saves the metamodel held by the shared MetaModelManager. getChangeItems commits the manager's
 * dirty elements and receives their history records. It writes freshly marshalled XML to the
 * persistor when none is stored yet or the manager is dirty, and then clears the dirty flag. The
 * records are returned wrapped in one MetaModelChangeItem for the admin history. finalDirty lives
 * on the same manager and is also set by MetaModelLoader.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MetaModelSaver implements IDataSaver {

  private RepositoryPersistor pers;
  private final MetaModelManager mgr;
  private MetamodelMemento memento;

  public MetaModelSaver(MetaModelManager mmm) {
    this.mgr = mmm;
    this.memento = new MetamodelMemento(mmm.getMetaModel());
  }

  public void setRepositoryPersistor(RepositoryPersistor pers) {
    this.pers = pers;
  }

  public double getPriorityLevel() {
    return 2.0;
  }

  public II18nMsg getDescription() {
    return I18NKeys.saveMMDesc;
  }

  public boolean isDirty() {
    return mgr.dirty;
  }

  public boolean isFinalDirty() {
    return mgr.finalDirty;
  }

  public void resetFinalDirty() {
    mgr.finalDirty = false;
  }

  public List<IChangeItem> getChangeItems() {
    // Commits on every call, even when nothing is written afterwards.
    List<IAdminHistoryDataRecord> historyRecords = mgr.commitDirtyElements();
    boolean doSave = false;
    try {
      // The stored XML is read only to test for its existence; its content is discarded.
      pers.getMetaModel();
    } catch (FileNotFoundException e) {
      doSave = true;
    }
    if (doSave || isDirty()) {
      byte[] out = StringUtil.toByteArray(memento.marshal());
      pers.setMetaModel(out);
      mgr.dirty = false;
    }
    // Null, not an empty list, is returned when there are no records to add to the history.
    if (historyRecords != null && !historyRecords.isEmpty()) {
      List<IChangeItem> changes = new ArrayList<IChangeItem>();
      changes.add(new MetaModelChangeItem(historyRecords));
      return changes;
    } else { //no changes for current administration history available
      return null;
    }
  }

  public boolean writeChangeItem(IChangeItem change, DataOutputStream out) {
    return false;
  }

  public void commitChanges(ChangeRecord record) {
  }

}
