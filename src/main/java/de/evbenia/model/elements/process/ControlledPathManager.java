package de.evbenia.model.elements.process;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This manager handles ControlledPaths for all TypedElements in the current Kernel. It is responsible for the 
 * initialization of ControlledPaths after loading and for the update of the path cache when
 * a Path has been changed.
 *
 */
public class ControlledPathManager {
	
	private static ControlledPathManager singleton;
	
	/** cache Ctrl Paths and their owner */
	public Map<ControlledPath, TypedElement> cpaths = new HashMap<>();
	
	public synchronized static ControlledPathManager getDefault(){
		if(singleton == null)
			singleton = new ControlledPathManager();
		return singleton;
	}
	
	/**
	 * Paths read during loading together with their owners; they are initialized
	 * after the loading has finished.
	 */
	public List<LoadedCPath> loadedPaths = new ArrayList<>();
		
	/**
	 * Adds the loaded path to an internal list. Entries will be initialized after the loading 
	 * routine by a call to intializeAllControlledPathsAfterLoading().
	 * @param te
	 * @param cpath
	 */
	public void addLoadedCPaths(TypedElement te, ControlledPath cpath){
		// Entries stay here until intializeAllControlledPathsAfterLoading() resolves them.
		loadedPaths.add(new LoadedCPath(te, cpath));
	}

	/**
	 * Initializes all paths collected during loading.
	 * @param mgr
	 * @throws CompositeProblemException
	 */
	public void intializeAllControlledPathsAfterLoading(ModelKernelManager mgr) throws CompositeProblemException {
		Message problems = Message.createCoverMessage(this, new I18NWrapper("Problems initializing Controlled Paths."));
		// The cache is rebuilt from the loaded paths alone; paths that failed to initialize are
		// still registered with their owner.
		cpaths.clear();
		for(LoadedCPath loadedPath : loadedPaths){
			ControlledPath cPath = loadedPath.cpath;
			if(!initializeControlledPath(cPath, mgr))
				problems.addError(new I18NWrapper("Problem in "+loadedPath.te+": "+cPath),null);
			cpaths.put(cPath, loadedPath.te);
		}
		// Cleared before any exception is thrown, so a second call does not process the same paths
		// again.
		loadedPaths.clear();
		if(!problems.isEmpty())
			throw new CompositeProblemException(problems);
	}
	
	
	/**
	 * Initializes the given controlled path with the information yielded by the loading routines.
	 * @param cPath
	 * @param mgr
	 * @return true if successful
	 */
	public boolean initializeControlledPath(ControlledPath cPath, ModelKernelManager mgr){
		List<Integer> loadedPath = cPath.loadedPath;
		boolean problem = false;
		if(loadedPath!=null){
			// loadedPath is a flat list of (type id, pk) pairs and i advances twice per pass; [3,
			// 17, 5, 42] gives two segments. An odd length fails on the last get.
			for(int i=0; i<loadedPath.size(); i++){
				int relTypeId = loadedPath.get(i++);
				int relTypePk = loadedPath.get(i);
				TypeManager tm  = mgr.getTypeManager(relTypeId);
				if(tm!=null){
					TypedElement te = tm.getElement(relTypePk);
					// A pk not found by the type manager is added as given without counting as a
					// problem.
					cPath.addSegment(te);
				}
				else{
					// A null segment keeps later segments in their positions.
					cPath.addSegment(null);
					problem = true;
				}
			}
		}		
		// Cleared on success and failure alike, so a path is never initialized twice.
		cPath.loadedPath = null;
		return !problem;
	}
	
	/**
	 * Remove the mapping if the value of this property was a ControlledPath and add the new Path if there is one.
	 * @param te the affected element
	 * @param pd the property which is to be changed
	 * @param cpath new value for the property
	 */
	public void adaptControlledPath(TypedElement te, PropertyDefinition pd, ControlledPath cpath){
		if(pd==null)
			return;
		
		if(pd.getType() instanceof ControlledPathTypeDefinition){
			/* Remove the old path first */
			IFieldEntry oldValue = te.getProperty(pd);
			// Must run while te still holds the old value; once the property has changed, the old
			// path can no longer be found here.
			this.cpaths.remove(oldValue);
			/* Adding of new paths */
			if(cpath!=null)
				cpaths.put(cpath, te);
		}	
	}
	
	/**
	 * Collects the paths of living owners that contain the given element.
	 * @param te the element in focus
	 * @param parent the parent element to be always unique also if the element itself has been changed
	 * @return the matching paths
	 */
	public List<ControlledPath> getCPathOccuranceElements(TypedElement te, TypedElement parent){
		List<ControlledPath> result = new ArrayList<>();
		for(Map.Entry<ControlledPath, TypedElement> entry : cpaths.entrySet()){
			TypedElement owner = entry.getValue();
			if(owner==null || owner.isDeleted())
				continue;
			ControlledPath cPath = entry.getKey();
			Iterator<TypedElement> it = cPath.iterator();
			// The loop compares each element with the one after it, so a single-segment path never
			// matches.
			if(!it.hasNext())
				continue;
			TypedElement actual = it.next();
			while(it.hasNext()){
				TypedElement aParent = it.next();
				// A path with a null segment matches any element.
				if(actual==null || aParent==null || (actual.equals(te)&&(parent==null||aParent.equals(parent)))){
					result.add(cPath);
					break;
				}
				actual = aParent;
			}
		}
		return result;
	}
	
	public TypedElement getOwningElement(ControlledPath cPath){
		return cpaths.get(cPath);
	}
	
	/**
	 * Removes the controlled mappings on the paths owner.
	 * @param cPaths
	 */
	public void clearControlledPaths(List<ControlledPath> cPaths){
		for(ControlledPath path : cPaths){
			TypedElement te = cpaths.get(path);
			try {
				// te is null when the path is not cached; failures are only printed and the loop
				// continues.
				PropertyHandler.removeEntry(te, path);
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * dispose the cache.
	 */
	public void dispose(){
		cpaths.clear();
	}
	
	public class LoadedCPath{
		
		public TypedElement te;
		public ControlledPath cpath;
		
		public LoadedCPath(TypedElement te, ControlledPath cpath){
			this.te = te;
			this.cpath = cpath;
		}
	}

}
