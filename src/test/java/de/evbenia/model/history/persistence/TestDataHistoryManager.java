/*
 * Checks that DataHistoryPersistor data survives a round trip of writing to bytes and reading
 * back. One test fills a persistor directly with 100000 items and compares element records by pk.
 * The other drives a ModelHistoryManager through create, property-set and relate transactions in
 * two change records. It then checks every modifier, create record and property record after
 * reading all three streams into a fresh persistor. Each test starts the undo service first and
 * clears the static Notifier's listeners afterwards, so listeners hooked in one test do not reach
 * the next.
 */
package de.evbenia.model.history.persistence;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.process.EnvHelper;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.history.entities.ElementDataRecord;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestDataHistoryManager {

	/**
	 * Set to true to print the write time and record counts at the end of the first test.
	 */
	private static final boolean TEST_TIME = false;

	@Before
	public void startUp() {
		try {
			// Started before each test; any exception is swallowed, so a failed start does not
			// fail the test.
			new UndoService().start();
		} catch (Exception e) {

		}

	}

	@After
	public void tearDown() {
		Notifier.removeAllListeners();
	}

	@Test
	public void testWriteReadElementDataRecords() throws Exception {
		final MetaModelManager mmm = new MetaModelManager();
		final ModelKernelManager kMgr = new ModelKernelManager();

		MetaModel mm = mmm.getMetaModel();

		final TypeDefinition td = new TypeDefinition();
		// Id 35 is the tdNo every item below refers to, so all 100000 records should land under
		// this one type.
		td.id = 35;
		mm.addType(td);

		ChangeRecord cr = new ChangeRecord();
		cr.userId = "userId";
		cr.state = new Date().getTime();
		for (int i = 0; i < 100000; i++) {
			ModelChangeItem item = new ModelChangeItem(mm);
			// All items share type 35 and change type 11 and differ only in teNo.
			item.changeType = 11;
			item.tdNo = td.id;
			item.teNo = i;
			cr.add(item);
		}

		DataHistoryPersistor mgr = new DataHistoryPersistor(mmm, kMgr);
		mgr.addChanges(cr);

		// The interval from number0 to number1 covers only the two writes; it is printed when
		// TEST_TIME is set.
		long number0 = System.currentTimeMillis();
		byte[] mbytes = null, ebytes = null;
		mbytes = mgr.writeModifiers();
		ebytes = mgr.writeElementRecords();

		long number1 = System.currentTimeMillis();

		// Sharing mmm lets the records read back be keyed by the same TypeDefinition objects as in
		// mgr, which the lookup below relies on.
		DataHistoryPersistor mgr2 = new DataHistoryPersistor(mmm, kMgr);
		// Modifiers are read before element records, the same order HistoryLogLoader uses.
		mgr2.readModifiers(new ByteArrayInputStream(mbytes));
		mgr2.readElementRecords(new ByteArrayInputStream(ebytes));
		long number2 = System.currentTimeMillis();

		Object[] keyList = mgr.createsDeletes.keyList();
		// Walks the original persistor's types backwards. For each type, the read list must hold
		// all 100000 records, with pks matching the original in list order.
		for (int i = keyList.length - 1; i >= 0; i--) {
			TypeDefinition td1 = (TypeDefinition) keyList[i];
			List<ElementDataRecord> list0 = mgr.createsDeletes.getElements(td1);
			List<ElementDataRecord> list1 = mgr2.createsDeletes.getElements(td1);
			Assert.assertEquals(100000, list1.size());
			for (int j = 0; j < list0.size(); j++) {
				ElementDataRecord dr0 = list0.get(j);
				ElementDataRecord dr1 = list1.get(j);
				Assert.assertEquals(dr0.pk, dr1.pk);
			}
		}

		if (TEST_TIME) {
			long delt = number1 - number0;
			System.out.println("++++++++++++++++++++++++++++++");
			System.out.println("Transaction: " + delt);
			System.out.println("Modifiers: " + mgr.timeSorted.size());
			System.out.println("Creates/Deletes: " + mgr.createsDeletes.size());
			System.out.println("Deltas/Properties: N/A");
		}
	}

	/**
	 * Writes an element and modifies its properties. Then check if all data is
	 * right
	 */
	@Test
	public void testWriteReadPropertyDataRecords() throws Exception {
		// Uses the prepared environment's managers plus a ModelHistoryManager registered as a
		// component. Changes made through TypeManager and PropertyHandler are then expected as
		// history records.
		Environment env = EnvHelper.prepareTestEnvironment();
		MetaModelManager mmm = (MetaModelManager) env
				.getComponent("MetaModelManager");
		ModelKernelManager kMgr = (ModelKernelManager) env
				.getComponent("KernelManager");

		MetaModel mm = mmm.getMetaModel();

		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		hist.initialize(env);

		TypeDefinition td = new TypeDefinition();
		td.id = 35;
		td.setName("Type1");
		mm.addType(td);

		// Four value properties of Type1 with fixed ids. With the three relations added later,
		// they make up the seven property entries expected for te1.
		PropertyDefinition pds = new PropertyDefinition(td, "pds",
				mm.getType("String"));
		pds.id = 15;
		PropertyDefinition pdi = new PropertyDefinition(td, "pdi",
				mm.getType("Integer"));
		pdi.id = 27;
		PropertyDefinition pdf = new PropertyDefinition(td, "pdf",
				mm.getType("Decimal"));
		pdf.id = 23;
		PropertyDefinition pdd = new PropertyDefinition(td, "pdd",
				mm.getType("Date"));
		pdd.id = 11;
		TypeManager tm = new TypeManager(td);

		// Create element (without name)
		long time = System.currentTimeMillis();
		// Listeners hooked here stay in the static Notifier until tearDown removes them.
		hist.hookEventUpdateListeners();
		hist.startCreateTransaction(false);
		// The first element of Type1, expected back with pk 0.
		TypedElement te1 = tm.newElement();
		hist.commitTransaction();

		// Set String
		hist.startPropSetTransaction(null, null);
		PropertyHandler.setFieldEntry(te1, pds, new StringElement("test"));
		hist.commitTransaction();

		// Set Integer
		hist.startPropSetTransaction(null, null);
		PropertyHandler.setFieldEntry(te1, pdi, new IntegerElement(2));
		hist.commitTransaction();

		// Set Decimal
		hist.startPropSetTransaction(null, null);
		PropertyHandler.setFieldEntry(te1, pdf, new DecimalElement(3.1));
		hist.commitTransaction();

		// Set Date
		hist.startPropSetTransaction(null, null);
		// Kept so the stored value can be compared with date.getTime(), a long in milliseconds.
		Date date = new Date();
		DateElement element = new DateElement(date);
		PropertyHandler.setFieldEntry(te1, pdd, element);
		hist.commitTransaction();

		DataHistoryPersistor dPers = hist.getDataHistoryPersistor();
		ChangeRecord cr = new ChangeRecord();
		cr.userId = "user";
		cr.date = (new Date()).getTime();

		// Everything changed so far goes into one ChangeRecord, which reads back as modifier 0.
		// commitChanges follows, and the assertions expect the next collectOverallChanges to hold
		// only the later changes.
		List<ModelChangeItem> list = hist.collectOverallChanges();
		for (ModelChangeItem item : list)
			((ChangeRecord) cr).add(item);
		dPers.addChanges(cr);
		hist.commitChanges(list);

		TypeDefinition td2 = new TypeDefinition();
		td2.id = 12;
		td2.setName("Type2");

		TypeDefinition td3 = new TypeDefinition();
		td3.id = 55;
		td3.setName("Type3");

		TypeDefinition td4 = new TypeDefinition();
		td4.id = 54;
		td4.setName("Type4");

		mm.addType(td2);
		mm.addType(td3);
		mm.addType(td4);

		// pd12/pd21 are to-one on both sides, with pd12 primary. pd13 is to-many with the to-one
		// reverse pd31. pd14 and pd41 are both to-many. These settings match the change types
		// checked at the end.
		PropertyDefinition pd12 = new PropertyDefinition(td, "pd12", td2);
		pd12.id = 40;
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td);
		pd21.id = 41;
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.primary = true;

		PropertyDefinition pd13 = new PropertyDefinition(td, "pd13", td3);
		pd13.id = 42;
		PropertyDefinition pd31 = new PropertyDefinition(td3, "pd31", td);
		pd31.id = 43;
		pd13.reverse = pd31;
		pd31.reverse = pd13;
		pd13.setToMany(true);

		PropertyDefinition pd14 = new PropertyDefinition(td, "pd14", td4);
		pd14.id = 44;
		PropertyDefinition pd41 = new PropertyDefinition(td4, "pd41", td);
		pd41.id = 45;
		pd14.reverse = pd41;
		pd41.reverse = pd14;
		pd14.setToMany(true);
		pd41.setToMany(true);

		TypeManager tm2 = new TypeManager(td2);
		hist.startCreateTransaction(false);
		TypedElement te2 = tm2.newElement();
		hist.commitTransaction();
		hist.startRelateTransaction();
		// Relating te1 to te2 is expected to leave a record on te1 under pd12 and on te2 under
		// pd21.
		PropertyHandler.setOrRelate(te1, pd12, te2, null, false, false);
		hist.commitTransaction();

		TypeManager tm3 = new TypeManager(td3);
		hist.startCreateTransaction(false);
		TypedElement te3 = tm3.newElement();
		hist.commitTransaction();
		hist.startRelateTransaction();
		PropertyHandler.setOrRelate(te1, pd13, te3, null, false, false);
		hist.commitTransaction();

		TypeManager tm4 = new TypeManager(td4);
		hist.startCreateTransaction(false);
		TypedElement te4 = tm4.newElement();
		hist.commitTransaction();
		hist.startRelateTransaction();
		PropertyHandler.setOrRelate(te1, pd14, te4, null, false, false);
		hist.commitTransaction();

		// The second ChangeRecord holds the three creates and three relations and reads back as
		// modifier 1.
		cr = new ChangeRecord();
		cr.userId = "user";
		cr.date = (new Date()).getTime();
		list = hist.collectOverallChanges();
		for (ModelChangeItem item : list)
			((ChangeRecord) cr).add(item);
		dPers.addChanges(cr);
		hist.commitChanges(list);

		// All three streams are written and read back in the order HistoryLogSaver and
		// HistoryLogLoader use.
		byte[] mbytes = null, ebytes = null, pbytes = null;
		mbytes = dPers.writeModifiers();
		ebytes = dPers.writeElementRecords();
		pbytes = dPers.writePropertyValueRecords();

		DataHistoryPersistor mgr2 = new DataHistoryPersistor(mmm, kMgr);
		mgr2.readModifiers(new ByteArrayInputStream(mbytes));
		mgr2.readElementRecords(new ByteArrayInputStream(ebytes));
		mgr2.readPropertyChanges(new ByteArrayInputStream(pbytes));

		// Two ChangeRecords give two modifiers, at keys 0 and 1 of timeSorted, both with user id
		// "user".
		Assert.assertEquals(2, mgr2.timeSorted.size());
		ModifierRecord modifier = (ModifierRecord) mgr2.timeSorted.getKey(0);
		Assert.assertEquals("user", modifier.userID);
		Assert.assertTrue(Math.abs(time - modifier.time) < 1000);
		modifier = (ModifierRecord) mgr2.timeSorted.getKey(1);
		Assert.assertEquals("user", modifier.userID);
		Assert.assertTrue(Math.abs(time - modifier.time) < 1000);

		// One create record per type, each the first element of its type (pk 0) with change type
		// 21. Type1's record comes from modifier 0 and the other three from modifier 1.
		Assert.assertEquals(4, mgr2.createsDeletes.size());

		Assert.assertTrue(mgr2.createsDeletes.containsKey(td));
		List<ElementDataRecord> list1 = mgr2.createsDeletes.getElements(td);
		Assert.assertEquals(1, list1.size());
		ElementDataRecord record = list1.get(0);
		Assert.assertEquals(0, record.modifier.id);
		Assert.assertEquals(0, record.pk);
		Assert.assertEquals(21, record.changeType);

		Assert.assertTrue(mgr2.createsDeletes.containsKey(td2));
		list1 = mgr2.createsDeletes.getElements(td2);
		Assert.assertEquals(1, list1.size());
		record = list1.get(0);
		Assert.assertEquals(1, record.modifier.id);
		Assert.assertEquals(0, record.pk);
		Assert.assertEquals(21, record.changeType);

		Assert.assertTrue(mgr2.createsDeletes.containsKey(td3));
		list1 = mgr2.createsDeletes.getElements(td3);
		Assert.assertEquals(1, list1.size());
		record = list1.get(0);
		Assert.assertEquals(1, record.modifier.id);
		Assert.assertEquals(0, record.pk);
		Assert.assertEquals(21, record.changeType);

		Assert.assertTrue(mgr2.createsDeletes.containsKey(td4));
		list1 = mgr2.createsDeletes.getElements(td4);
		Assert.assertEquals(1, list1.size());
		record = list1.get(0);
		Assert.assertEquals(1, record.modifier.id);
		Assert.assertEquals(0, record.pk);
		Assert.assertEquals(21, record.changeType);

		// Each type has property records: Type1 through seven properties, each other type through
		// its reverse relation.
		Assert.assertEquals(4, mgr2.propChanges.size());

		Assert.assertTrue(mgr2.propChanges.containsKey(td));
		Map<Integer, Map<PropertyDefinition, List<DataRecord>>> elRecords = mgr2.propChanges.get(td);
		Assert.assertEquals(1, elRecords.size());
		int pk = elRecords.keySet().iterator().next();
		Assert.assertEquals(0, pk);
		Map<PropertyDefinition, List<DataRecord>> propRecords = elRecords.get(pk);
		Assert.assertEquals(7, propRecords.size());

		Assert.assertTrue(propRecords.containsKey(pds));
		List<DataRecord> pList = propRecords.get(pds);
		Assert.assertEquals(1, pList.size());
		DataRecord pRecord = pList.get(0);
		Assert.assertEquals(0, pRecord.modifier.id);
		// value is an Object compared with assertEquals(Object, Object), so the boxed type must
		// match: Integer 2, Double 3.1, and a Long of milliseconds for the date.
		Assert.assertEquals("test", pRecord.value);
		// All four value sets expect change type 23 and refNo -1.
		Assert.assertEquals(23, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(propRecords.containsKey(pdi));
		pList = propRecords.get(pdi);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(0, pRecord.modifier.id);
		Assert.assertEquals(2, pRecord.value);
		Assert.assertEquals(23, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(propRecords.containsKey(pdf));
		pList = propRecords.get(pdf);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(0, pRecord.modifier.id);
		Assert.assertEquals(3.1, pRecord.value);
		Assert.assertEquals(23, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(propRecords.containsKey(pdd));
		pList = propRecords.get(pdd);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(0, pRecord.modifier.id);
		Assert.assertEquals(date.getTime(), pRecord.value);
		Assert.assertEquals(23, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(propRecords.containsKey(pd12));
		pList = propRecords.get(pd12);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(1, pRecord.modifier.id);
		// Relation records store the related element's pk as value, here 0.
		Assert.assertEquals(0, pRecord.value);
		// To-one relations (pd12, pd21, pd31) expect change type 24, and to-many ones (pd13, pd14,
		// pd41) expect 28.
		Assert.assertEquals(24, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(propRecords.containsKey(pd13));
		pList = propRecords.get(pd13);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(1, pRecord.modifier.id);
		Assert.assertEquals(0, pRecord.value);
		Assert.assertEquals(28, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(propRecords.containsKey(pd14));
		pList = propRecords.get(pd14);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(1, pRecord.modifier.id);
		Assert.assertEquals(0, pRecord.value);
		Assert.assertEquals(28, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(mgr2.propChanges.containsKey(td2));
		elRecords = mgr2.propChanges.get(td2);
		Assert.assertEquals(1, elRecords.size());
		pk = elRecords.keySet().iterator().next();
		Assert.assertEquals(0, pk);
		propRecords = elRecords.get(pk);
		Assert.assertEquals(1, propRecords.size());

		// The reverse side of each relation is recorded on the related element too, under modifier
		// 1.
		Assert.assertTrue(propRecords.containsKey(pd21));
		pList = propRecords.get(pd21);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(1, pRecord.modifier.id);
		Assert.assertEquals(0, pRecord.value);
		Assert.assertEquals(24, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(mgr2.propChanges.containsKey(td3));
		elRecords = mgr2.propChanges.get(td3);
		Assert.assertEquals(1, elRecords.size());
		pk = elRecords.keySet().iterator().next();
		Assert.assertEquals(0, pk);
		propRecords = elRecords.get(pk);
		Assert.assertEquals(1, propRecords.size());

		Assert.assertTrue(propRecords.containsKey(pd31));
		pList = propRecords.get(pd31);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(1, pRecord.modifier.id);
		Assert.assertEquals(0, pRecord.value);
		// pd31 was never set to-many, so it expects 24 like pd21, although its forward side pd13
		// is to-many.
		Assert.assertEquals(24, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);

		Assert.assertTrue(mgr2.propChanges.containsKey(td4));
		elRecords = mgr2.propChanges.get(td4);
		Assert.assertEquals(1, elRecords.size());
		pk = elRecords.keySet().iterator().next();
		Assert.assertEquals(0, pk);
		propRecords = elRecords.get(pk);
		Assert.assertEquals(1, propRecords.size());

		Assert.assertTrue(propRecords.containsKey(pd41));
		pList = propRecords.get(pd41);
		Assert.assertEquals(1, pList.size());
		pRecord = pList.get(0);
		Assert.assertEquals(1, pRecord.modifier.id);
		Assert.assertEquals(0, pRecord.value);
		// pd41 is to-many, so unlike pd31 it expects 28.
		Assert.assertEquals(28, pRecord.changeType);
		Assert.assertEquals(-1, pRecord.refNo);
	}

}
