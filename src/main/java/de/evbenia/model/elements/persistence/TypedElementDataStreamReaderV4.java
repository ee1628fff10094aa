/*
 * Loads the stored elements of one type from a byte buffer that holds raw deflate data with its
 * leading block moved to the end. The constructor copies the whole ByteArrayInputStream, moves
 * that block back to the front, and wraps the result in an inflating DataInputStream. readElements
 * calls readElement until the stream ends, and readElement hands each property value to
 * readProperty, which branches to readControlledPath, readBaseType or readRelatedElement. Problems
 * with single properties are gathered in one cover Message and raised together after the stream is
 * closed.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ControlledPathManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.persistence.repository.InconsistentDataStructureException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads typed elements from a rotated, deflate-compressed data stream.
 *
 */
public class TypedElementDataStreamReaderV4 implements ITypedElementDataStreamReader {
	
	/**
	 * Supplies the type being read, its property definitions by id, and the element object for
	 * each primary key through loadElement.
	 */
	protected TypeManager tm;
	
	/**
	 * Decompressing stream over the restored buffer; it is built in the constructor and closed by
	 * readElements.
	 */
	private final DataInputStream in;
	
	
	
	/**
	 * Keep reference. Create in-stream.
	 */
	public TypedElementDataStreamReaderV4(TypeManager tm, InputStream is) throws InconsistentDataStructureException {
		// Only a ByteArrayInputStream is accepted, because available() is taken as the full length
		// of the stored data; any other stream fails with InternalError.
		this.tm = tm;

		// check InputStream
		if (!(is instanceof ByteArrayInputStream))
			throw new InternalError("InputStream for " + tm.getType() + " should be ByteArrayInputStream, but is " + is.getClass());
		
		// read all data into buffer
		int length = ((ByteArrayInputStream)is).available();
		byte[] bytes = new byte[length];
		try {
			// A read failure is reported as inconsistent data for this type rather than passed on
			// as an IOException.
			is.read(bytes);
		} catch (IOException e) {
			throw new InconsistentDataStructureException("Problem reading from stream of type: " + tm.getType().getName(), e);
		}
		
		// rotate buffer
		length = length < 100 ? length / 2 : 100;
		// The stored data has its first length bytes moved to the end, and the two copies below
		// move them back. length is half the size, rounded down, for inputs under 100 bytes, and
		// 100 otherwise. For 40 bytes, stored bytes 20..39 become 0..19; for 500 bytes, stored
		// bytes 400..499 become 0..99 and the rest shifts to 100..499.
		byte[] rotated = new byte[bytes.length];
		System.arraycopy(bytes, bytes.length - length, rotated, 0, length);
		// The restored buffer goes to an Inflater created with nowrap true, which expects raw
		// deflate data without a zlib header or checksum, read through a 512-byte input buffer.
		System.arraycopy(bytes, 0, rotated, length, bytes.length - length);

		// create stream
		in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(rotated), new Inflater(true), 512));
	}
	
	
	
	@Override
	public void readElements() throws InconsistentDataStructureException {
		// Collects infos and errors from every element; if it is not empty at the end, it is
		// wrapped in a CompositeProblemException.
		Message problems = Message.createCoverMessage(this, new I18NWrapper("Problems reading elements of type " + tm.getType().getName()));
		
		// Counts fully read elements so the error text can name the failing one; a failure in the
		// fourth element reports index 3.
		int index = 0;
		Exception problem = null;
		try {
			while (true) {
				readElement(in, problems);
				index++;
			}
		}
		catch (EOFException e) {
			// this is how to end.
			if (!problems.isEmpty())
				problem = new CompositeProblemException(problems);
		}
		catch (Exception e) {
			// Any exception other than end of stream stops the loop at once, so later elements are
			// not read.
			problems.addError(new I18NWrapper("Problems reading elements of type " + tm.getType().getName() + " at element " + index), e);
			problem = new CompositeProblemException(problems);
		}
		finally {
			// The stream is closed in every case, so a second call has no open stream to read
			// from.
			try {
				if (in != null) in.close();
			} catch (IOException e) {}
		}
		// Collected problems are thrown only after the stream has been closed.
		if (problem != null)
			throw new InconsistentDataStructureException("Problems reading elements", problem);
	}
	
	
	
	
	
	/**
	 * Record layout: a 4-byte primary key, an unsigned byte with the number of stored properties,
	 * then for each property a one-byte id and its value. A to-many property stores a 4-byte count
	 * followed by that many values. The element is obtained from tm before any property is read,
	 * and a count of 0 returns it unchanged.
	 */
	private TypedElement readElement(DataInputStream in, Message problems) throws IOException {
		int pk = in.readInt();
		
		TypedElement te = tm.loadElement(pk);
		
		int count;
		if ((count = in.readUnsignedByte()) == 0)
			return te;
		
		// read properties
		for (int i=0; i < count; i++) {
			
			// read Property
			int id = in.readByte();			
			// The id byte is read as unsigned, so 0xC8, read as -56, becomes 200; ids range from 0
			// to 255.
			if (id < 0) id += 256;
			PropertyDefinition pd = tm.getType().getPropDef(id);
			if (pd == null) {
				// An unknown id is recorded only as info, and reading continues with the next
				// property.
				problems.addInfo(new I18NWrapper(te + ": property with id " + id + " not found."));
			}
			else {
				if (pd.isToMany()) {
					// read toMany relations
					int size = in.readInt();					
					// Each entry of a to-many property goes separately through readProperty with
					// the same definition.
					for (int j=0; j < size; j++) {
						readProperty(in, te, pd, problems);
					}
				}
				else {
					// read single entry
					readProperty(in, te, pd, problems);
				}
			}
		}
		return te;
	}
	
	
	
	/**
	 * Turns one stored value into a field entry and sets it on the element. The type is tested in
	 * this order: controlled path, missing type, base type, and anything else is a relation.
	 * IOExceptions are caught here, so a bad property adds an error and the element goes on. A
	 * null value from a missing type, an unlisted base type or a relation sets nothing.
	 */
	protected void
	readProperty(DataInputStream in, TypedElement te, PropertyDefinition pd, Message problems) {
		try {
			TypeDefinition type = pd.getType();
			IFieldEntry value = null;
			if (type instanceof ControlledPathTypeDefinition) {
				value = readControlledPath(in, te, (ControlledPathTypeDefinition)type);
			}
			else if (type == null) {
				problems.addInfo(new I18NWrapper("No resulting type for " + te.getStringRepresentation() + "." + pd.getName()));
			}
			else if (type.isBaseType()) {
				value = readBaseType(in, type);
			}
			else {
				value = readRelatedElement(in, te, pd);
			}
			
			// finally set value, if not null
			if (value != null) {
				try {
					// Failures while setting the value are reported apart from read failures, as
					// errors that name the element and the property.
					PropertyHandler.setLoadedFieldEntry(te, pd, value);
				}
				catch (Exception e) {
					problems.addError(new I18NWrapper(te.getStringRepresentation() + "." + pd.getName()), e);
				}
			}
		} catch (IOException e) {
			problems.addError(new I18NWrapper("problem loading " + te + "." + pd.getName()), e);
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Get object from stream.
	 * @param in		DataInputStream
	 * @param type	Type of object
	 * @return			IFieldEntry read from stream
	 * @throws IOException
	 */
	public static IFieldEntry readBaseType(DataInputStream in, TypeDefinition type) throws IOException {
		// Bytes read per type: String uses readUTF (2-byte length, then modified UTF-8), Integer
		// 4, Boolean 1, Decimal 8 as a double, and Date 8 as a long. A base type not listed here
		// reads nothing and returns null.
		if (type instanceof StringTypeDefinition) {
			return new StringElement(in.readUTF());
		}
		if (type instanceof IntegerTypeDefinition) {
			return new IntegerElement(in.readInt());
		}
		if (type instanceof BooleanTypeDefinition) {
			return new BooleanElement(in.readBoolean());
		}
		if (type instanceof DecimalTypeDefinition) {
			return new DecimalElement(in.readDouble());
		}
		if (type instanceof DateTypeDefinition) {
			return new DateElement(Long.valueOf(in.readLong()));
		}
		return null;
	}
	

	
	
	
	
	/**
	 * Reads a one-byte segment count, then for each segment a relation type index and a 4-byte
	 * key, and adds them to a new ControlledPath. The path is registered with the default
	 * ControlledPathManager for this element before it is returned as the field value.
	 */
	private ControlledPath readControlledPath(DataInputStream in, TypedElement te, ControlledPathTypeDefinition td) throws IOException {
		
		// create new ControlledPath
		ControlledPath cPath = new ControlledPath(td);
		
		// fill ControlledPath
		int size = in.readByte();
		for (int i=0; i < size; i++) {
			int relTypeIndex = in.readByte();
			// The index byte is read as unsigned, the same way as property ids, giving 0 to 255.
			if (relTypeIndex < 0)
				relTypeIndex += 256;
			int relTypePk = in.readInt();
			
			cPath.addSegment(relTypeIndex, relTypePk);
		}
		
		// add to manager
		ControlledPathManager.getDefault().addLoadedCPaths(te, cPath);
		
		return cPath;
	}
	
	
	/**
	 * Reads only the 4-byte key of the related element and stores it in te.foreignKeys under the
	 * property. Returning null makes readProperty set no field entry, so the relation is held here
	 * only as a key.
	 */
	private IFieldEntry readRelatedElement(DataInputStream in, TypedElement te, PropertyDefinition pd) throws IOException {
		int relTypePk = in.readInt();
		
		// add new entry
		te.foreignKeys.addElement(pd, relTypePk);
		return null;
	}
}
