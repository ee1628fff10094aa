/*
 * Wraps the admin history records of one metamodel change as a change item that the admin history
 * can ask for its records or show as text.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.accessControl.IAdminChangeItem;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class MetaModelChangeItem implements IChangeItem, IAdminChangeItem {

  private List<IAdminHistoryDataRecord> records;
  
  public MetaModelChangeItem(List<IAdminHistoryDataRecord> records) {
    this.records = records;
  }

  public byte getType() {
    return -1;
  }

  public int getCheckSum() {
    return 0;
  }

  //from IAdminChangeItem

  public boolean hasHistoryRecords() {
    // Null and empty lists both count as having no records.
    if (records != null && !records.isEmpty()) {
      return true;
    }
    return false;
  }

  public List<IAdminHistoryDataRecord> getDataRecords() {
    return records;
  }

  /**
   * The text is a header line and then one line per record from its toString, each line ended by
   * StringUtil.CRLF. An empty list yields only the header. A null list adds the no-records note,
   * which has no trailing CRLF. Any exception while building the text, such as one from a null
   * list element, is caught and its stack trace is appended, so the method never throws.
   */
  public String getTextRepresentation() {
    StringBuilder content = new StringBuilder();
    try {
      content.append("Metamodel changed.").append(StringUtil.CRLF);
      if (records != null) {
        for (IAdminHistoryDataRecord r : records) {
          content.append(r.toString()).append(StringUtil.CRLF);
        }
      } else {
        content.append("Metamodel change. No records.");
      }
    } catch (Exception e) {
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      content.append(writer.getBuffer().toString())
             .append(StringUtil.CRLF);
    }
    return content.toString();
  }

}
