/*
 * Moves history records that fall inside a start/end time window out of the live data history into
 * a separate persistor, writes it as a zip with three entries into the history location, and can
 * later merge such files back with their records flagged as archived. initialize seeds the window,
 * the setters clamp it and notify registered listeners, and archiveHistory and the archive file
 * name use it. loadArchivedHistory picks files by parsing their yyyyMMdd-yyyyMMdd names. A static
 * set of loaded resources stops one file from being merged twice, even across handler instances.
 * If writing fails, the moved records are merged back into the live history with the archived flag
 * false.
 */
package de.evbenia.model.history.process;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.Logger;
import de.evbenia.environment.Environment;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.history.entities.ElementDataRecord;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.zip.ZipPersistor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 *
 * Archives history records into files and loads archived history files.
 *
 */
public class ArchiveHistoryHandler
{
  /**
   * Day-precision pattern used both to build archive file names and to parse them back in
   * evaluateTimeInterval, so both sides must keep the same pattern.
   */
  private static final SimpleDateFormat FORMATTER= new SimpleDateFormat("yyyyMMdd");
  private List<UpdateListener> listeners= new ArrayList<UpdateListener>();
  private Environment env;
  private ModelHistoryManager historyManager;
  private DataHistoryPersistor dataPersistor;
  /**
   * Epoch milliseconds of the window start; -1 means no lower limit, which getStartDate reports as
   * null.
   */
  private long startDate;
  /**
   * Epoch milliseconds of the window end; -1 means no upper limit, which getEndDate reports as
   * null.
   */
  private long endDate;
  /**
   * Static, so it is shared by every handler; readArchiveFile skips resources already in it, and
   * hasArchives reports false once it holds anything.
   */
  private static HashSet<Resource> loadedFiles= new HashSet<Resource>();
  
  public ArchiveHistoryHandler(Environment env)
  {
    this.env=env;
    // The environment must register a ModelHistoryManager under this key, or the cast fails.
    historyManager= (ModelHistoryManager)env.getComponent("HistoryManager");
    dataPersistor= historyManager.getDataHistoryPersistor();
  }
  
  /**
   * Sets the start to the oldest modifier time and the end to six months before now; it must run
   * before archiveHistory, or both fields keep their default of 0.
   */
  public void initialize()
  {
    startDate= dataPersistor.getOldestModifierTime();
    Calendar end= Calendar.getInstance();
    // The month is wrapped by hand: in March (MONTH 2) it becomes -4, so it is set to 8
    // (September) and the year is decreased by one.
    int month= end.get(Calendar.MONTH)-6;
    if(month<0)
    {
      month= 12 + month;
      end.set(Calendar.YEAR,end.get(Calendar.YEAR)-1);
    }
    end.set(Calendar.MONTH,month);
    // If six months ago is not after the oldest record, the window runs up to now, so it never
    // ends before it starts.
    endDate= (end.getTimeInMillis()>startDate)?end.getTimeInMillis():Calendar.getInstance().getTimeInMillis();
  }

  /**
   * Gets the earliest date limit.
   * 
   * @return A date, or <tt>null</tt> if no limitation exists.
   */
  public Long getStartDate()
  {
    return (startDate>=0)?startDate:null;
  }

  /**
   *  Sets the earliest date limit.
   * 
   * @param time A date, or <tt>null</tt> for no limitation.
   */
  public void setStartDate(Long time)
  {
    if(time==null)
      startDate= -1;
    else
    {
      // The start is clamped up to the oldest modifier time, so the window never begins before the
      // recorded history.
      long oldest= dataPersistor.getOldestModifierTime();
      if(time<oldest)
        time= oldest;
      startDate= time;
    }
    // Listeners are notified on every call, even when the value did not change.
    fireFilterChanged();
  }

  /**
   * Gets the latest date limit.
   * 
   * @return A date, or <tt>null</tt> if no limitation exists.
   */
  public Long getEndDate()
  {
    return (endDate>=0)?endDate:null;
  }

  /**
   * Sets the latest date limit.
   * 
   * @param time A date, or <tt>null</tt> for no limitation.
   */
  public void setEndDate(Long time)
  {
    if(time==null)
      this.endDate= -1;
    else
    {
      long oldest= dataPersistor.getOldestModifierTime();
      if(time<oldest)
        time= oldest;
      // An end at or before the start is moved to thirty days after the start; the 30L keeps the
      // product in long arithmetic. The result is then capped at the current time.
      if(time<=startDate)
        time= startDate + (1000 * 60 * 60 * 24 * 30L);
      long today= new Date().getTime();
      if(time>today)
        time= today;
      this.endDate=time;
    }
    fireFilterChanged();
  }

  /**
   * Adds a new time-interval change listener.
   * @param listener A listener that will be notified on time-interval changes.
   */
  public void addListener(UpdateListener listener)
  {
    listeners.add(listener);
  }
  
  private void fireFilterChanged()
  {
    for(UpdateListener listener: listeners)
      listener.timeUpdated();
  }
  
  /**
   * Tries to archive a sub-history.
   */
  public void archiveHistory()
  {
    // The setters' clamping is repeated because either field may still be -1. A start of -1
    // becomes the oldest modifier time, and an end of -1 or in the future becomes now.
    long oldest= dataPersistor.getOldestModifierTime();
    if(startDate<oldest)
      startDate= oldest;
    long today= new Date().getTime();
    if(endDate<0 || endDate>today)
      endDate= today;
    // An empty persistor that shares the live one's mmm and kMgr; archiveRecords moves records
    // into it.
    DataHistoryPersistor archive= new DataHistoryPersistor(dataPersistor.mmm,dataPersistor.kMgr);
    
    for(Object key:dataPersistor.timeSorted.keyList())
    {
      ModifierRecord modifierRecord= (ModifierRecord)key;
      // Both bounds are inclusive, so a modifier stamped exactly at startDate or endDate is
      // archived.
      if(startDate<=modifierRecord.time && modifierRecord.time<=endDate)
        this.archiveRecords(dataPersistor,archive,modifierRecord);
    }
    // An empty timeSorted means no modifier fell inside the window, so no file is created.
    if(archive.timeSorted.isEmpty())
      Logger.showMessage(I18NKeys.nothingToArchive);
    else
      this.saveArchive(archive);
  }
  
  private void saveArchive(DataHistoryPersistor archive)
  {
    ZipPersistor zipPersistor= new ZipPersistor();
    Resource zipFile= this.createArchiveFile();
    
    try
    {

      // Each section is stored only when its writer returns non-null bytes, so a zip can lack an
      // entry that readArchiveFile asks for.
      byte[] modifiersB= archive.writeModifiers();
      if(modifiersB!=null)
        zipPersistor.setEntry("modifiers.history",modifiersB); //$NON-NLS-1$
      byte[] createsDeletesB= archive.writeElementRecords();
      if(createsDeletesB!=null)
        zipPersistor.setEntry("createsDeletes.history",createsDeletesB); //$NON-NLS-1$

      byte[] propChangesB= archive.writePropertyValueRecords();
      if(propChangesB!=null)
        zipPersistor.setEntry("propChanges.history",propChangesB); //$NON-NLS-1$
      
      byte[] bytes= zipPersistor.getBytes();
      OutputStream out= zipFile.getOutputStream();
      out.write(bytes);
      out.close();

      // Sets the saver's finalDirty flag only after the bytes were written.
      historyManager.saver.finalDirty=true;
      Logger.showMessage(I18NKeys.successfullySaved);
    }
    catch(Exception e)
    {
      Logger.showError(this,I18NKeys.cannotWriteArchive,e);
      // On any failure the moved records are merged back with the archived flag false, so they
      // rejoin the live history.
      mergeArchive(archive,false);
    }
  }
  
  private Resource createArchiveFile()
  {
    Resource dir= env.policy.getHistoryLocation();
    // The name is the start day and the end day joined by a hyphen, plus ".history";
    // evaluateTimeInterval relies on this form.
    return dir.createResource(FORMATTER.format(new Date(startDate))+"-" + FORMATTER.format(new Date(endDate)) + ".history");
    
  }
  
  /**
   * Each data record of the modifier is copied into the archive's timeSorted. Records whose
   * changeType is listed below also have their linked element or property records moved, and any
   * other code is copied only. Afterwards the modifier is removed from the live timeSorted.
   */
  private void archiveRecords(DataHistoryPersistor actual,DataHistoryPersistor archive,ModifierRecord modifierRecord)
  {
    List<?> dataRecords=actual.timeSorted.get(modifierRecord);
    for(Iterator<?> i=dataRecords.iterator();i.hasNext();)
    {
      DataRecord dataRecord=(DataRecord)i.next();
      archive.timeSorted.addElement(modifierRecord,dataRecord);
      switch(dataRecord.changeType)
      {
        // element creations and deletions
        case 21:
        case 22:
          archiveCreatesDeletes(actual,archive,dataRecord);
          break;
          
        // property value changes
        case 23:
        case 24:
        case 26:
        case 27:
        case 28:
          archivePropChanges(actual,archive,dataRecord);
          break;  
      }
    }
    actual.timeSorted.remove(modifierRecord);
  }
  
  private void archiveCreatesDeletes(DataHistoryPersistor actual,DataHistoryPersistor archive,DataRecord dataRecord)
  {
    // Every element record of the type whose modifier id and pk both match is moved, not only the
    // first one.
    List<ElementDataRecord> elementRecords=actual.createsDeletes.get(dataRecord.td);
    for(Iterator<ElementDataRecord> j=elementRecords.iterator();j.hasNext();)
    {
      ElementDataRecord candidate=(ElementDataRecord)j.next();
      if(candidate.modifier.id==dataRecord.modifier.id && candidate.pk==dataRecord.pk)
      {
        archive.createsDeletes.addElement(dataRecord.td,candidate);
        j.remove();
      }
    }
  }
  
  private void archivePropChanges(DataHistoryPersistor actual,DataHistoryPersistor archive,DataRecord dataRecord)
  {
    // Walks the record list for this type, pk and property. At the first record with the same
    // modifier instance, dataRecord goes into the archive branch and that candidate is removed
    // from the live list. The shared dummy marker is then added at most once. The break means at
    // most one record is moved per call.
    List<DataRecord> propRecords=actual.propChanges.get(dataRecord.td).get(dataRecord.pk).get(dataRecord.pd);
    for(Iterator<DataRecord> j=propRecords.iterator();j.hasNext();)
    {
      DataRecord candidate=(DataRecord)j.next();
      if(candidate.modifier!=dataRecord.modifier)
        continue;
      List<DataRecord> archList=archive.buildPropertyBranch(dataRecord.td,dataRecord.pk,dataRecord.pd);
      archList.add(dataRecord);
      j.remove();
      if(!propRecords.contains(DataHistoryPersistor.dummy))
        propRecords.add(DataHistoryPersistor.dummy);
      break;
    }
  }
  
  /**
   * Checks for stored archives.
   * 
   * @return <tt>true</tt> if no archive has been loaded yet and the history location has members.
   */
  public boolean hasArchives()
  {
    Resource history= env.policy.getHistoryLocation();
    try
    {
      // An IOException while listing members is treated as no archives.
      if(loadedFiles.isEmpty() && history.members().size()>0)
        return true;
    }
    catch(IOException e)
    {}
    return false;
  }
  
  /**
   * Loads all archive files that are in the interval.
   * 
   * @param start Start date.
   * @param end End date.
   */
  public void loadArchivedHistory(long start,long end)
  {
    Resource history= env.policy.getHistoryLocation();
    try
    {
      // Every member whose name overlaps [start, end] is read; an IOException from the listing
      // stops the whole loop and is logged once.
      for(Resource archive: history.members())
      {
        String fName= archive.getName();
        if(evaluateTimeInterval(fName,start,end))
          readArchiveFile(archive);
      }
    }
    catch(IOException e)
    {
      Logger.logInternalError(this,"Cannot read archive history file.",e);
    }
  }

  /**
   * Reads an archive file and inserts the records into the actual data history.
   * 
   * @param archiveFile File with previously archived records.
   */
  private void readArchiveFile(Resource archiveFile)
  {
    if(loadedFiles.contains(archiveFile))
      return;
    // The file is marked as loaded before it is read, so a file that fails to read is not tried
    // again.
    loadedFiles.add(archiveFile);
    ZipPersistor zipPersistor= new ZipPersistor();
    try
    {
      InputStream in= archiveFile.getInputStream();
      ZipInputStream zis = new ZipInputStream(in);
      zipPersistor.populate(zis);
      // A null second argument is passed, unlike the kMgr used when archiving.
      DataHistoryPersistor archive= new DataHistoryPersistor(dataPersistor.mmm,null);
      archive.readModifiers(zipPersistor.getAsInputStream("modifiers.history")); //$NON-NLS-1$
      archive.readElementRecords(zipPersistor.getAsInputStream("createsDeletes.history")); //$NON-NLS-1$
      archive.readPropertyChanges(zipPersistor.getAsInputStream("propChanges.history")); //$NON-NLS-1$
      // Merged with true, so every modifier and data record from the file is flagged as archived.
      mergeArchive(archive,true);
    }
    catch(FileNotFoundException e)
    {}
    catch(IOException e)
    {
      Logger.logInternalError(this,"Cannot read archive history file.",e);
    }
  }

  /**
   * Merges an archive into the actual data model and flags the archive records as archived.
   * @param archive An archive to be merged.
   * @param fromArchive Flag for archived records.
   */
  private void mergeArchive(DataHistoryPersistor archive,boolean fromArchive)
  {
    // put replaces any list already stored under the same modifier key; sortKeys afterwards puts
    // the merged keys back in order.
    for(Object key:archive.timeSorted.keyList())
    {
      ModifierRecord modifier= (ModifierRecord)key;
      modifier.isArchived=fromArchive;
      List<DataRecord> list= archive.timeSorted.get(modifier);
      for(DataRecord record: list)
        record.isArchived=fromArchive;
      dataPersistor.timeSorted.put(modifier,list);
    }
    dataPersistor.timeSorted.sortKeys();

    // Element records are appended to the live lists for their type.
    for(Object key: archive.createsDeletes.keyList())
    {
      TypeDefinition td= (TypeDefinition)key;
      for(ElementDataRecord record: archive.createsDeletes.get(td))
        dataPersistor.createsDeletes.addElement(td,record);
    }

    for(TypeDefinition td: archive.propChanges.keySet())
    {
      Map<Integer,Map<PropertyDefinition,List<DataRecord>>> elementsRecord= archive.propChanges.get(td);
      for(Integer pk: elementsRecord.keySet())
      {
        Map<PropertyDefinition,List<DataRecord>> propertyRecords= elementsRecord.get(pk);
        for(PropertyDefinition pd: propertyRecords.keySet())
        {
          List<DataRecord> changeRecords= propertyRecords.get(pd);
          
          // Empty lists are skipped. Otherwise the dummy marker left by archivePropChanges is
          // removed, the archived records are added, and the list is re-sorted by the records'
          // natural order.
          if(!changeRecords.isEmpty())
          {
            // Need to merge
            List<DataRecord> list= dataPersistor.buildPropertyBranch(td,pk,pd);
            list.remove(DataHistoryPersistor.dummy);
            list.addAll(changeRecords);
            Collections.sort(list);
          }
        }        
      }
    }
  }
  
  /**
   * Treats an archive as covering its start day through the whole of its end day. The end is
   * parsed and moved one day forward to an exclusive bound, so a file ending on day D matches a
   * query starting at any time on D. The test is archive start <= end and start < archive end + 1
   * day.
   */
  private boolean evaluateTimeInterval(String fName, long start, long end)
  {
    if(!fName.endsWith(".history")) //$NON-NLS-1$
      return false;
    try
    {
      // the archive holds the days from its first to its last date: yyyyMMdd-yyyyMMdd.history
      String[] dates= fName.substring(0,fName.length()-".history".length()).split("-"); //$NON-NLS-1$ //$NON-NLS-2$
      Calendar archiveEnd= Calendar.getInstance();
      archiveEnd.setTime(FORMATTER.parse(dates[1]));
      archiveEnd.add(Calendar.DAY_OF_MONTH,1);
      return FORMATTER.parse(dates[0]).getTime()<=end && start<archiveEnd.getTimeInMillis();
    }
    catch(ParseException e)
    {
      // Names whose dates do not parse are skipped rather than reported.
      return false;
    }
  }

  /**
   * Notification about a changed time interval.
   */
  public interface UpdateListener
  {
    /**
     * Called by fireFilterChanged after each start or end setter.
     */
    public void timeUpdated();
  }
}
