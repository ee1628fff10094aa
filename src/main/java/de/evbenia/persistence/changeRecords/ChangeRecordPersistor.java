package de.evbenia.persistence.changeRecords;

import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.IDataSaver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends change records to the change-record file and applies them again when the repository is loaded.
 * A record is stored as user id (UTF), date (long), number of items (int), and per item its type byte
 * followed by what the saver wrote for it. Each record written or read is handed to the listeners.
 */
public class ChangeRecordPersistor {

	private final File file;
	private final List<IChangeRecordListener> listeners = new ArrayList<>();

	public ChangeRecordPersistor(File file) {
		this.file = file;
	}

	public void registerCRListener(IChangeRecordListener l) {
		listeners.add(l);
	}

	/**
	 * Appends the record to the file. Each item is written by the first saver that accepts it;
	 * items that no saver writes are left out.
	 */
	public void writeChangeRecord(ChangeRecord record, List<IDataSaver> savers) throws IOException {
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		DataOutputStream itemsOut = new DataOutputStream(items);
		int count = 0;
		for (IChangeItem item : record.getEntries()) {
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			for (IDataSaver saver : savers) {
				if (saver.writeChangeItem(item, new DataOutputStream(payload))) {
					itemsOut.writeByte(item.getType());
					payload.writeTo(itemsOut);
					count++;
					break;
				}
			}
		}
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)))) {
			out.writeUTF(record.userId);
			out.writeLong(record.date);
			out.writeInt(count);
			items.writeTo(out);
		}
		fireChangeRecordAdded(record);
	}

	/**
	 * Reads the records of the file, if there is one, in the order they were written.
	 * Each item is read by the first loader that returns one for its type and applied by the first
	 * loader that accepts it.
	 */
	public void applyChangeRecords(List<IDataLoader> loaders) throws IOException, ApplyChangeRecordException {
		if (!file.exists())
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		while (in.available() > 0) {
			ChangeRecord record = new ChangeRecord();
			record.userId = in.readUTF();
			record.date = in.readLong();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				IChangeItem item = readItem(in.readByte(), in, loaders);
				record.add(item);
				for (IDataLoader loader : loaders) {
					if (loader.applyChangeItem(item, record.date))
						break;
				}
			}
			fireChangeRecordAdded(record);
		}
	}

	private IChangeItem readItem(byte type, DataInputStream in, List<IDataLoader> loaders)
			throws IOException, ApplyChangeRecordException {
		for (IDataLoader loader : loaders) {
			IChangeItem item = loader.readChangeRecordEntry(type, in);
			if (item != null)
				return item;
		}
		throw new ApplyChangeRecordException("No loader reads change record entries of type " + type);
	}

	private void fireChangeRecordAdded(ChangeRecord record) {
		for (IChangeRecordListener l : listeners)
			l.changeRecordAdded(record);
	}
}
