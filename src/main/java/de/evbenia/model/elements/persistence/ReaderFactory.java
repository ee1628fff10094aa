/*
 * Chooses and caches one element data reader per type definition. getDataReader(tm) returns the
 * cached reader if there is one. Otherwise it opens the persisted table named by the type's id,
 * reads a protocol version from the stream's first bytes, and builds a reader for that version.
 * Only version 4 is handled; any other version throws InconsistentDataStructureException. A
 * missing stream yields null rather than a reader.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ReaderFactory {

	/**
	 * A stream that starts with this marker has its version in the second byte. Any other first
	 * byte, including end of stream, counts as version 0.
	 */
	public static final byte FIRST_BYTE = 0x7F;
	public static final byte VERSION_0 = 0x00;
	public static final byte VERSION_1 = 0x01;
	public static final byte VERSION_2 = 0x02;
	public static final byte VERSION_3 = 0x03;
	public static final byte VERSION_4 = 0x04;
	public static final byte VERSION_5 = 0x05;
	public static final byte VERSION_6 = 0x06;
	public static final byte VERSION_7 = 0x07;
	public static final byte VERSION_8 = 0x08;
	public static final byte VERSION_9 = 0x09;
	public static final int VERSION_10 = 10;
	public static final int VERSION_11 = 11;
	private final RepositoryPersistor pers;
	/**
	 * Filled only by the version switch, so a type's table stream is opened again only while no
	 * reader is cached for that type.
	 */
	private Map<TypeDefinition, ITypedElementDataStreamReader> dataReaders = new HashMap<TypeDefinition, ITypedElementDataStreamReader>();

	public ReaderFactory(RepositoryPersistor pers) {
		this.pers = pers;
	}

	public ITypedElementDataStreamReader getDataReader(TypeManager tm)
			throws IOException, InconsistentDataStructureException {

		ITypedElementDataStreamReader dataReader = dataReaders
				.get(tm.getType());
		if (dataReader == null) {
			// The table name is the decimal type id; for example, id 7 reads table "7".
			InputStream is = pers.getTableData(tm.getType().id + "");
			if (is == null)
				return null;
			dataReader = getDataReader(tm, is);
		}
		return dataReader;
	}

	private ITypedElementDataStreamReader getDataReader(TypeManager tm,
			InputStream is) throws IOException,
			InconsistentDataStructureException {
		int version = -1;
		version = getProtocolVersion(is);
		ITypedElementDataStreamReader dataReader = getDataReader(tm, version,
				is);
		return dataReader;
	}

	private int getProtocolVersion(InputStream is) throws IOException {
		try {
			int start = is.read();
			if (start != FIRST_BYTE)
				return VERSION_0;
			// When the marker matches, the stream is left just after the version byte for the
			// reader.
			return is.read(); // new versions
		} catch (IOException e) {
			try {
				// The stream is closed before rethrowing, since no reader will take it over.
				is.close(); // close in case of exception
			} catch (IOException e1) {
				// ignore
			}
			throw e;
		}
	}

	private ITypedElementDataStreamReader getDataReader(TypeManager tm,
			int version, InputStream is)
			throws InconsistentDataStructureException {
		ITypedElementDataStreamReader dataReader = dataReaders
				.get(tm.getType());
		if (dataReader == null)
			switch (version) {
			// The reader takes over the open stream and is cached for the type.
			case VERSION_4:
				dataReader = new TypedElementDataStreamReaderV4(tm, is);
				dataReaders.put(tm.getType(), dataReader);
				break;
			default:
				throw new InconsistentDataStructureException(
						"Not supported version number: " + version
								+ " for loading " + tm.getType().getName()
								+ " data.");
			}
		return dataReader;
	}

}
