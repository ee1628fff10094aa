/*
 * Serializes every element of a TypeManager into a compressed, rotated byte array. writeElements
 * wraps a raw-deflate DataOutputStream around an in-memory buffer, calls writeElement for each
 * element, then rotates the compressed bytes and prefixes two marker bytes. writeElement emits the
 * pk, a one-byte count of properties, then per property its id followed by a base-type value, a
 * related pk, or a count and list of related pks.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes element data of all element of the given TypeManager into a byte[]. 
 */
public class TypedElementDataStreamWriter {

	/**
	 * Writes the element of the given type.
	 */
	public byte[] writeElements(TypeManager tm){ 
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// Passing true to the Deflater gives raw deflate data without the zlib header, so the
			// reader must inflate in the same mode.
			DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bos, new Deflater(Deflater.DEFAULT_COMPRESSION, true)));
			for(TypedElement te : tm.getElements())
				writeElement(out, te);
			
			// Closing finishes the deflater and flushes its last block into bos; reading bos
			// before this would give incomplete data.
			out.close();
		} catch (IOException e) {
			// After a logged IOException the rotation still runs on whatever bytes were buffered
			// so far.
			Logger.logInternalError(this, "Problems writing table data", e);
		}
		byte[] bytes = bos.toByteArray();
		byte[] padded = new byte[bytes.length+2];
		
		/* Rotate the data: the first bytes are moved to the end */
		int length = bytes.length<100?bytes.length/2 : 100;
		// Rotation example: for 250 bytes, length is 100, bytes 100..249 go to padded[2..151] and
		// bytes 0..99 to padded[152..251]; for 30 bytes, length is 15.
		System.arraycopy(bytes, length, padded, 2, bytes.length - length);
		System.arraycopy(bytes, 0, padded, bytes.length - length + 2, length);
		
		// The two fixed bytes sit in front of the rotated data, which is why padded is two bytes
		// longer.
		padded[0]= 127; /* 01111111 */
		padded[1]= 4; /* 00000100 */
		return padded;
	}
	
	/**
	 * Write all data of the given element to the output stream.
	 */
	private void writeElement(DataOutputStream out, TypedElement te) throws IOException{
		
		out.writeInt(te.pk);
		
		TypeDefinition td = te.getType();
				
		MapOfLists<PropertyDefinition,IFieldEntry> valuesToWrite = new MapOfLists<>();
		
		for(PropertyDefinition pd : td.getPropDefs()){
			
			// To-one properties whose reverse side is to-many or primary are left out of this
			// element's record.
			if(!pd.isToMany() && pd.reverse!=null && (pd.reverse.isToMany() || pd.reverse.primary))
				continue;

			IFieldEntry value = te.getValueIfExist(pd);
			
			if(!pd.isToMany()){
				value = PropertyHandler.getCurrentEntry(value);
				// Absent or default to-one values are not written, so a reader must treat a
				// property id that does not appear as holding its default.
				if(value == null || pd.getType().isDefaultValue(value))
					continue;
				valuesToWrite.addElement(pd, value);
			}
			else if(value!=null){
				PropertyList vl = (PropertyList)value;
				for(IListEntry element : vl.list){
					// The list is read only up to its first null slot; later entries are ignored.
					if(element == null) break;
					
					IFieldEntry entry = PropertyHandler.getCurrentEntry(element);
					
					if(entry instanceof TypedElement)
						valuesToWrite.addElement(pd, entry);
					
				}
			}
		}
		
		// Both this count and pd.id are written as single bytes, so only their low eight bits are
		// kept.
		out.writeByte(valuesToWrite.size());
		
		for(PropertyDefinition pd : valuesToWrite.keySet()){
			
			out.writeByte(pd.id);
			
			if( pd.isToMany() ){
				List<IFieldEntry> list = valuesToWrite.getElements(pd);
				
				// Unlike the property count, a to-many list length is a full int.
				out.writeInt(list.size());

				for(IFieldEntry related : list)
					writeRelatedElement(out, (TypedElement)related);
			}
			else {
				if(pd.getType().isBaseType()){
					// A to-one property has exactly one collected entry, so the first element is
					// its value.
					writeBaseTypeValue(out, valuesToWrite.getElements(pd).get(0));
				}
				else {
					writeRelatedElement(out, (TypedElement)valuesToWrite.getElements(pd).get(0));
				}
			}
		}
	}
	
	
	/**
	 * Write the value, depending on its type.
	 */
	public static void writeBaseTypeValue(DataOutputStream out, IFieldEntry entry) throws IOException{
		if(entry instanceof StringElement){
			String txt = (String)entry.getValue();
			try {
				out.writeUTF(txt);
			}
			catch(UTFDataFormatException e){
				/* Cut the string to fit in */
				int strlen = txt.length();
			       int utflen = 0;
			       int c, count = 0; 

			       /* use charAt instead of copying String to char array */
			        for (int i = 0; i < strlen; i++) {
			    	   c = txt.charAt(i);
			           if ((c >= 0x0001) && (c <= 0x007F)) {
			               utflen++;
			           } else if (c > 0x07FF) {
			               utflen += 3;
			           } else {
			               utflen += 2;
			           }
			           // Bytes are counted as modified UTF-8 does (1, 2 or 3 per char, char 0
			           // counting 2). With 70000 ASCII chars the sum passes 65535 at i=65535, so
			           // count is 65534 and 65534 chars are kept.
			           if(utflen>65535){
			        	   count = i-1;
			        	   break;
			           }
			       }
			       txt = txt.substring(0, count);
			       out.writeUTF(txt);
			       return;
			}
		}
		else if(entry instanceof IntegerElement){
			out.writeInt((Integer)entry.getValue());
		}
		else if(entry instanceof DateElement){
			out.writeLong(((DateElement)entry).getLongValue());
		}
		else if(entry instanceof BooleanElement){
			out.writeBoolean((Boolean)entry.getValue());
		}
		else if(entry instanceof ControlledPath){
			writeCPath(out, (ControlledPath)entry);
		}
		else if(entry instanceof DecimalElement){
			out.writeDouble((Double)entry.getValue());
		}
	}
	
	/**
	 * Write the given controlled path into the DataOutputStream.
	 */
	private static void writeCPath(DataOutputStream out, ControlledPath cPath) throws IOException{
		if(cPath.isValid()){
			TypedElement[] pathElements = cPath.getPathElements();
			// The segment count is one byte; an invalid path writes 0 and no segments.
			out.writeByte(pathElements.length);
			for(TypedElement te : pathElements){
				// Each segment is its type id as a byte followed by its pk as an int.
				out.writeByte(te.getType().id);
				out.writeInt(te.pk);
			}
		}
		else
			out.writeByte(0);
	}
	
	/**
	 * Writes only the pk of the related element.
	 */
	public static void writeRelatedElement(DataOutputStream out, TypedElement te) throws IOException{
		out.writeInt(te.pk);
	}

}
