/*
 * Turns the history manager's recorded events into ModelChangeItem entries. Element creations and
 * deletions come first, then property changes grouped per element and per property in sorted
 * order. A deletion cancels every creation event of the same element instance. To-many properties
 * are walked entry by entry, so each changed list entry gets a neighbouring reference element and
 * an after flag. The static commitChanges writes a chosen list of items back into the elements'
 * properties and skips create/delete items.
 */
package de.evbenia.model.history.process;

import de.evbenia.core.utils.ListSet;
import de.evbenia.core.utils.ListSortedMap;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.DeletionEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Evaluates the recorded history events into a list of model changes.
 */
public class ChangeRecordEvaluator
{
  /**
   * Source of all events, queried through getAllEvents by event class.
   */
  private final ModelHistoryManager histMgr;
  
  public ChangeRecordEvaluator(ModelHistoryManager histMgr)
  {
    this.histMgr= histMgr;
  }
  
  /**
   * @return List of {@link ModelChangeItem}s
   */
  public List<ModelChangeItem> findChanges()
  {
    // Creation and deletion items are added before property items, and callers see them in that
    // order.
    List<ModelChangeItem> container= new ArrayList<ModelChangeItem>();
    collectCreatesDeletes(container);
    collectPropertyChangeItems(container);
    return container;
  }
  
  /**
   * Commits all selected changes
   * 
   * @param changes List of {@link ModelChangeItem}s
   */
  static public void commitChanges(List<ModelChangeItem> changes)
  {
    // Items of type 11 or 12 are skipped. For a to-many PropertyList, entries whose wrapped target
    // is null are dropped first. The item's HistoryEntry is then swapped in place for its current
    // value, or removed when current is null. All other properties are set to the entry's value.
    for(ModelChangeItem item: changes)
    {
      // element creations and deletions
      if(item.changeType==11 || item.changeType==12)
        // nothing to do
        continue;
      
      HistoryEntry hEntry= item.history;

      if(hEntry.pd.isToMany() && hEntry.te.getProperty(hEntry.pd) instanceof PropertyList)
      {
        List<IListEntry> list= ((PropertyList)hEntry.te.getProperty(hEntry.pd)).list;
        for(Iterator<IListEntry> pli= list.iterator();pli.hasNext();)
        {
          IFieldEntry entry= pli.next();
          if(entry instanceof IEntryWrapper)
            entry= ((IEntryWrapper)entry).getEntry();
          if(entry==null)
            // Deleted element
            pli.remove();
        }
        // i follows the index of the iterator's element and does not grow after a remove, so
        // list.set targets the right slot.
        int i=0;
        
        for(Iterator<IListEntry> pli= list.iterator();pli.hasNext();)
        {
          IListEntry entry= pli.next();
          if(entry==hEntry)
          {
            // found it: Replace with proper value.
            if(hEntry.current==null)
            {
              pli.remove();
              continue;
            }
            list.set(i,(IListEntry)hEntry.current);
          }
          i++;
        }
      }
      else
        // Set new value
        hEntry.te.setProperty(hEntry.pd,hEntry.getEntry());
    }
  }

  
  private void collectCreatesDeletes(List<ModelChangeItem> container)
  {
    List<AbstractHistoryEvent> created=histMgr.getAllEvents(CreationEvent.class);
    List<AbstractHistoryEvent> deleted=histMgr.getAllEvents(DeletionEvent.class);
    List<AbstractHistoryEvent> sorted= new ArrayList<AbstractHistoryEvent>();
    sorted.addAll(deleted);
    // Deletions are handled in sorted event order so their delete items appear in that order.
    Collections.sort(sorted);
    
    for(AbstractHistoryEvent ev: sorted)
    {
      TypedElement te=((DeletionEvent)ev).te;
      boolean found=false;
      // The inner loop keeps scanning after a match, so every creation event of this element is
      // removed.
      for(Iterator<AbstractHistoryEvent> j=created.iterator();j.hasNext();)
      {
        CreationEvent cE= (CreationEvent)j.next();
        if(cE.te==te)
        {
          found=true;
          j.remove();
        }
      }
      // A deletion with no matching creation gives one delete item (type 12). An element both
      // created and deleted gives no item at all.
      if(!found)
        // object was created not before the start date, but deleted
        container.add(newDeleteEntry((DeletionEvent)ev));
    }
    
    // Creations still in the list had no later deletion, so each gives a create item (type 11).
    sorted.clear();
    sorted.addAll(created);
    Collections.sort(sorted);
    for(AbstractHistoryEvent ev:sorted)
      container.add(newCreateEntry((CreationEvent)ev));
  }
  
  private ModelChangeItem newCreateEntry(CreationEvent ev)
  {
    ModelChangeItem item= new ModelChangeItem(ev.te); 
    initElement(item, 11);
    return item;
  }

  private ModelChangeItem newDeleteEntry(DeletionEvent ev)
  {
    ModelChangeItem item= new ModelChangeItem(ev.te); 
    initElement(item, 12);
    return item;
  }
  
  private void collectPropertyChangeItems(List<ModelChangeItem> container)
  {
    // Maps each element to the distinct properties changed on it, filled from relation events and
    // then property events.
    ListSortedMap<TypedElement,ListSet<PropertyDefinition>> changedPds= new ListSortedMap<TypedElement,ListSet<PropertyDefinition>>();
    createPropHistoryTree(changedPds,RelationEvent.class);
    createPropHistoryTree(changedPds,PropertyEvent.class);
    
    List<TypedElement> sorted= new ArrayList<TypedElement>();
    sorted.addAll(changedPds.keyList());
    Collections.sort(sorted);

    for(TypedElement te: sorted)
    {
      List<PropertyDefinition> sortedPds= new ArrayList<PropertyDefinition>();
      sortedPds.addAll(changedPds.get(te));
      Collections.sort(sortedPds);
      for(PropertyDefinition pd: sortedPds)
      {
        IFieldEntry entry= te.getProperty(pd);
        // A to-many property whose value is not a HistoryEntry is assumed to be a PropertyList and
        // walked entry by entry. A HistoryEntry value gives a single item, type 15 when hidden and
        // 13 otherwise.
        if(pd.isToMany() && !(entry instanceof HistoryEntry))
          collectPropertyListEntries(((PropertyList)entry).list,container);
        else
        if(entry instanceof HistoryEntry)
        {
          ModelChangeItem item= newPropertyEntry((HistoryEntry)entry,((HistoryEntry)entry).hidden?15:13);
          if(item!=null)
            container.add(item);          
        }
      }
    }
    
  }
  
  private void createPropHistoryTree(Map<TypedElement,ListSet<PropertyDefinition>> changedPdsPerElement,Class<? extends AbstractHistoryEvent> clazz)
  {
    List<AbstractHistoryEvent> propEvents=histMgr.getAllEvents(clazz);
    for(AbstractHistoryEvent ev: propEvents)
    {
      TypedElement te= ev.history.te;
      // Events on deleted elements are ignored, so those elements get no property items.
      if(te.isDeleted())
        continue;
      ListSet<PropertyDefinition> changedPds=changedPdsPerElement.get(te);
      if(changedPds==null)
      {
        changedPds= new ListSet<PropertyDefinition>();
        changedPdsPerElement.put(te,changedPds);
      }
      changedPds.add(ev.history.pd);
    }
  }

  private ModelChangeItem newPropertyEntry(HistoryEntry hEntry,int type)
  {
    // Unchanged or deleted entries give null, and every caller skips null.
    if(hEntry.notChanged() || hEntry.isDeleted())
      return null;
    ModelChangeItem item= new ModelChangeItem(hEntry.te); 
    initElement(item, type);
    initProperty(item, hEntry);
    return item;
  }

  private void initElement(ModelChangeItem item,int type)
  {
    item.changeType= type;
    item.init();
  }

  private void initProperty(ModelChangeItem item,HistoryEntry hEntry)
  {
    item.history= hEntry;
    item.pdNo= hEntry.pd.id;
    item.entry= hEntry.current;
    // relNo is filled only when the current value is a TypedElement; otherwise it keeps whatever
    // init left.
    if(item.entry instanceof TypedElement)
      item.relNo=((TypedElement)(item.entry)).pk;
  }

  private void initReference(ModelChangeItem item,TypedElement ref)
  {
    if(ref==null)
      return;
    item.ref= ref;
    item.refNo= ref.pk;
  }

  /**
   * We need to iterate a couple of times.
   * First we need to handle entries which have been changed and marked with isAfter.
   * In a second step the "normal" entries are handled, and in a final step the hidden items.
   * 
   * This is needed, because we need the references
   * 
   */
  void collectPropertyListEntries(List<IListEntry> list,List<ModelChangeItem> container)
  {
    Iterator<IListEntry> it= list.iterator();
    while(it.hasNext())
    {
      IListEntry entry= it.next();
      // A null entry ends the first pass at once.
      if(entry==null)
        break;
      if(!(entry instanceof HistoryEntry))
        continue;
      if(((HistoryEntry)entry).hidden)
        continue; 
      if(((HistoryEntry)entry).notChanged())
        continue;
      
      HistoryEntry hEntry= (HistoryEntry)entry;
      Stack<HistoryEntry> beforeChain= new Stack<HistoryEntry>();
      // Collects a run of consecutive entries that are changed or hidden, not after-marked and not
      // permanently hidden. Only visible ones are pushed. The run stops at the list end, at a
      // non-HistoryEntry, or at the entry that breaks the condition.
      while(hEntry!=null &&  (!hEntry.notChanged() || hEntry.hidden) && !hEntry.isAfter() && !hEntry.isPermHidden())
      {
        if(!hEntry.hidden)
          beforeChain.push(hEntry);
        if(!it.hasNext())
        {
          hEntry=null;
          entry= null;
          break;
        }
        entry= it.next();
        if(!(entry instanceof HistoryEntry))
          break;
        hEntry= (HistoryEntry)entry;
      }
      // When the run stopped at an after-marked entry, the collected entries are emitted from
      // first to last (remove(0) takes the stack bottom). Each gets the nearest earlier reference
      // and after=true. This empties the stack, so the next loop does nothing.
      if(entry instanceof HistoryEntry && hEntry!=null && hEntry.isAfter())
      {
        // It is the first after-Ref
        while(!beforeChain.isEmpty())
        {// now we need to find the after references;
          HistoryEntry pop = beforeChain.remove(0);
          ModelChangeItem item= newPropertyEntry(pop, 14);
          if(item==null)
            continue;
          initReference(item, findAfterReference(list, pop));
          item.after=true;
          container.add(item);
        }
      }
      // Otherwise entries are emitted last to first, each referring to the next valid element
      // after it. An entry with none after it is flagged after=true.
      while(!beforeChain.isEmpty())
      {
        HistoryEntry pop = beforeChain.pop();
        ModelChangeItem item= newPropertyEntry(pop, 14);
        if(item==null)
          continue;
        initReference(item, findBeforeReference(list, pop));
        if(item.ref==null)
          item.after= true;
        container.add(item);
      }
      // The entry that ended the run gets its own item, anchored to the nearest reference before
      // it, when it is a changed, visible HistoryEntry.
      if(entry instanceof HistoryEntry && hEntry!=null && !hEntry.notChanged() && !hEntry.hidden)
      {
        ModelChangeItem item= newPropertyEntry(hEntry, 14);
        if(item!=null)
        {
          initReference(item, findAfterReference(list, hEntry));
          item.after=true;
          container.add(item);
        }
      }
    }
    // Second pass: a hidden entry with an orig value whose current value is no longer in the list
    // gives a type 15 item.
    for(IListEntry entry: list)
    {
      if(entry instanceof HistoryEntry)
      {
        HistoryEntry hEntry= (HistoryEntry)entry;
        if(hEntry.hidden && hEntry.orig!=null && !PropertyHandler.contains(list,(IListEntry)hEntry.current))
        {
          ModelChangeItem item= newPropertyEntry(hEntry, 15);
          if(item!=null)
            container.add(item);
        }
      }
    }
  }

  private TypedElement findBeforeReference(List<IListEntry> list,HistoryEntry hEntry)
  {
    // Scans forward from the entry. In [A, h, B] with h changed, the result is B. A hidden
    // HistoryEntry gives its current value, and a wrapper gives its wrapped entry.
    int pos=list.indexOf(hEntry);
    for(int i=pos+1;i<list.size();i++)
    {
      IListEntry entry= list.get(i);
      if(canBeReference(entry))
      {
        if(entry instanceof HistoryEntry && ((HistoryEntry)entry).hidden)
          return (TypedElement)((HistoryEntry)entry).current;
           
          return (TypedElement)((entry instanceof IEntryWrapper)?((IEntryWrapper)entry).getEntry():entry);
      }
      
    }
    return null;
  }
  private TypedElement findAfterReference(List<IListEntry> list,HistoryEntry hEntry)
  {
    // Scans backward, so in [A, h, B] the result is A. If the entry is not in the list, indexOf
    // gives -1 and the loop finds nothing.
    int pos=list.indexOf(hEntry);
    for(int i=pos-1;i>=0;i--)
    {
      IListEntry entry= list.get(i);
      if(canBeReference(entry))
        return (TypedElement)((entry instanceof IEntryWrapper)?((IEntryWrapper)entry).getEntry():entry);
      
    }
    return null;
  }
  
  private boolean canBeReference(IListEntry entry)
  {
    // Non-deleted elements qualify, as do HistoryEntries that are visible or permanently hidden;
    // other hidden entries are passed over.
    if(entry instanceof TypedElement && !((TypedElement)entry).isDeleted())
      return true;
    if(entry instanceof HistoryEntry)
    {
      HistoryEntry hEntry=(HistoryEntry)entry;
      if(!hEntry.hidden || hEntry.isPermHidden())
        return true;
    }
    return false;
  }
}
