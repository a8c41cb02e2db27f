/*
 * Edit-form logic for an allotment bill that shows one flat entry (entryentity) as two linked
 * grids: source rows (sentryentity) and, under each source row, detail rows (pentryentity).
 * Channel rows (subentryentity) set a detail row's allot type. Each flat row pairs one source row
 * with one detail row through generated keys (skey1/skey and pkey2/pkey), so a source row maps to
 * one flat row per detail row. Field edits, row adds and row deletes on the two grids are copied
 * into the flat entry. After each data bind, and after a successful save, unsubmit or unaudit, the
 * grids are rebuilt from the flat entry. Inventory import and channel selection return through
 * closedCallBack, routed by the operation key that opened them.
 */
package kd.occ.ococic.formplugin.allot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.ChannelAuthorizeHelper;
import kd.occ.ocbase.business.helper.OcocicHelper;
import kd.occ.ocbase.common.enums.allotbill.AllotType;
import kd.occ.ocbase.common.enums.allotbill.CalculateType;
import kd.occ.ocbase.common.pojo.ocic.EntityInvQueryResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ococic.business.allotbill.AllotBillHandler;

/**
 * Listens to F7 selection so warehouse and item pickers can be filtered, and to row clicks on the
 * source and detail grids so the flat grid's selection can be kept in step.
 */
public class AllotBillEdit extends OcbaseBasePlugin implements BeforeF7SelectListener, RowClickEventListener {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Field-specific reactions run first. Every change, including fields with no case here,
		// then reaches propertyChangedSetEntry, which copies source and detail field values into
		// the matching flat rows.
		switch (e.getProperty().getName()) {
		// A new stock org clears the warehouse, because warehouse choices are filtered by org. It
		// also zeroes the quantities, because they describe the old org, warehouse, material and
		// aux combination.
		case "stockorg1":
			propertyChangedStockOrg(e);
			propertyChangedClearQty(e);
			break;
		case "warehouse1":
			propertyChangedClearQty(e);
			break;
		case "material1":
			propertyChangedMaterial(e);
			propertyChangedClearQty(e);
			break;
		case "auxpty1":
			propertyChangedClearQty(e);
			break;
		case "allotbaseqty1":
			propertyChangedAllotBaseQty(e);
			break;
		case "percent2":
			propertyChangedPercent(e);
			break;
		case "calculatetype2":
			propertyChangedCalculateType(e);
			break;
		case "baseqty2":
			propertyChangedBaseQty();
			break;

		default:
			break;
		}
		propertyChangedSetEntry(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// beforeF7Select adds filters only for warehouse1 and item2; a material1 selection falls
		// through to its default case.
		addF7Listener(this, "warehouse1", "warehouse1", "material1", "item2");

		// A row click on either grid resyncs the selected flat row. The null checks keep
		// registration working when a grid control is not found.
		EntryGrid sentry = this.getControl("sentryentity");
		if (sentry != null) {
			sentry.addRowClickListener(this);
		}

		EntryGrid pentry = this.getControl("pentryentity");
		if (pentry != null) {
			pentry.addRowClickListener(this);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();

		switch (key) {
		case "newsubentry":
			// A channel row can only be added against a current detail row that has a key, because
			// the resulting allot type is written onto that row.
			if (StringUtils.isEmpty(this.getCurrentRowSPKey("pentryentity", "pkey2"))) {
				this.getView().showTipNotification("请选择一条分配明细。");
			} else {
				List<QFilter> qFilterList = new ArrayList<>(1);
				// When a sales org is chosen, the channel picker is limited to that org's
				// sub-channels; otherwise no filter is passed. The operation key is passed as the
				// action id, so closedCallBack routes the picked rows to
				// closedCallBackNewSubEntry.
				if (this.getF7Value("org") != null) {
					Set<Object> channelIdSet = ChannelAuthorizeHelper.getSubChannelBySaleOrgId((Long) this.getF7PKValue("org"));
					qFilterList.add(new QFilter("id", "in", channelIdSet));
				}
				ChannelHelper.showChannelF7View(this.getView(), true, qFilterList, this, key);
			}
			break;
		case "newsentry":
			this.addSEntryRow();
			break;
		case "newpentry":
			this.addPEntryRow();
			break;
		case "save":
		case "unsubmit":
		case "unaudit":
			// The grids are rebuilt only on success, so a failed operation leaves the grid
			// contents as the user left them.
			if (e.getOperationResult().isSuccess()) {
				this.resetSPEntryFromEntry();
			}
			break;
		case "invimport":
			// The action id "invimport" returns the query result to closedCallBackInvImport.
			OcocicHelper.showEntityInvetoryQuery(this.getView(), this, key);
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		switch (e.getActionId()) {
		case "newsubentry":
			this.closedCallBackNewSubEntry(e);
			break;
		case "invimport":
			this.closedCallBackInvImport(e);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The source and detail grids are derived from the flat entry, so after each data bind
		// they are rebuilt from it.
		this.resetSPEntryFromEntry();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		int rowIndex = e.getRow();

		switch (key) {
		case "warehouse1":
			// A warehouse can only be picked once the same row has a stock org. The list is then
			// limited to that org's warehouses.
			DynamicObject stockOrg = this.getEntryF7Value("sentryentity", "stockorg1", rowIndex);
			if (stockOrg == null) {
				e.setCancel(true);
				this.getView().showTipNotification("请先选择库存组织。");
			} else {
				F7Utils.addF7Filter(e, new QFilter("id", "in",
						SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrg.getLong("id"))));
			}
			break;
		case "item2":
			// The detail row's parent is its source row. Items are limited to enabled ones of that
			// row's material, and picking is refused while the material id is 0.
			DynamicObject pEntry = this.getModel().getEntryRowEntity("pentryentity", rowIndex);
			DynamicObject sEntry = (DynamicObject) pEntry.getParent();
			long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(sEntry, "material1");
			if (materialId > 0L) {
				F7Utils.addF7Filter(e, this.buildItemFilter(materialId));
			} else {
				e.setCancel(true);
				this.getView().showTipNotification("请先选择物料。");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();

		switch (entryName) {
		// checkNotEmpty may cancel the delete; only when it does not are the flat rows removed.
		// This happens before the grid rows disappear because their pkey2 values are read from
		// rows that still exist.
		case "pentryentity":
			this.checkNotEmpty(e);
			if (!e.isCancel()) {
				this.deletePEntries(e.getRowIndexs());
			}
			break;
		// Deleting source rows removes every flat row sharing their skey1, which covers all their
		// detail rows. No minimum-count check applies here.
		case "sentryentity":
			this.deleteSEntries(e.getRowIndexs());
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
		case "pentryentity":
			// After detail rows are removed, the selection is resynced and the current source
			// row's sumbaseqty1 is recomputed from the detail rows that remain.
			this.selectAllotBillEntry();
			this.propertyChangedBaseQty();
			break;
		case "sentryentity":
			this.selectAllotBillEntry();
			break;
		// Removing channel rows can change the current detail row's allot type and ckey2.
		case "subentryentity":
			this.resetPEntryAllotType();
			break;
		default:
			break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		int row = e.getRow();
		switch (((Control) e.getSource()).getKey()) {
		case "sentryentity":
		case "pentryentity":
			// A negative row index means no data row was clicked, so the click is ignored.
			if (row >= 0) {
				this.selectAllotBillEntry();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Maps each source-grid field to its flat-entry field. It is used to copy a source row into
	 * new flat rows and to copy back when rebuilding. Its key set also decides which source
	 * changes propagateChangedSetEntry mirrors. Being a HashMap, it copies fields in no fixed
	 * order.
	 */
	private static final Map<String, String> S2E_MAP;
	static {
		S2E_MAP = new HashMap<>();
		S2E_MAP.put("material1", "material");
		S2E_MAP.put("auxpty1", "auxpty");
		S2E_MAP.put("stockorg1", "stockorg");
		S2E_MAP.put("warehouse1", "warehouse");
		S2E_MAP.put("baseunit1", "baseunit");
		S2E_MAP.put("invbaseqty1", "invbaseqty");
		S2E_MAP.put("allotbaseqty1", "allotbaseqty");
		S2E_MAP.put("sumbaseqty1", "sumbaseqty");
		S2E_MAP.put("skey1", "skey");
	}

	/**
	 * Maps each detail-grid field to its flat-entry field, in the same way as S2E_MAP. A detail
	 * row maps to exactly one flat row.
	 */
	private static final Map<String, String> P2E_MAP;
	static {
		P2E_MAP = new HashMap<>();
		P2E_MAP.put("calculatetype2", "calculatetype");
		P2E_MAP.put("percent2", "percent");
		P2E_MAP.put("baseqty2", "baseqty");
		P2E_MAP.put("allottype2", "allottype");
		P2E_MAP.put("item2", "item");
		P2E_MAP.put("pkey2", "pkey");
		P2E_MAP.put("ckey2", "ckey");
	}

	/**
	 * Returns the index of the first flat row whose pkey equals pKey, or -1 when no row matches.
	 */
	private int getMatchPKeyEntryRowIndex(IDataModel model, String pKey) {
		int index = -1;
		Set<String> pKeySet = new HashSet<>(1);
		pKeySet.add(pKey);
		int[] indexs = this.getMatchSPKeyEntryRowIndexs(model, null, pKeySet);
		if (indexs != null && indexs.length > 0) {
			index = indexs[0];
		}
		return index;
	}

	private int[] getMatchPKeyEntryRowIndexs(IDataModel model, Set<String> pKeySet) {
		return this.getMatchSPKeyEntryRowIndexs(model, null, pKeySet);
	}

	private int[] getMatchSKeyEntryRowIndexs(IDataModel model, String sKey) {
		Set<String> sKeySet = new HashSet<>(1);
		sKeySet.add(sKey);
		return this.getMatchSKeyEntryRowIndexs(model, sKeySet);
	}

	private int[] getMatchSKeyEntryRowIndexs(IDataModel model, Set<String> sKeySet) {
		return this.getMatchSPKeyEntryRowIndexs(model, sKeySet, null);
	}

	/**
	 * A null or empty key set puts no constraint on that key, so passing both sets as null returns
	 * every flat row. Indexes are seq minus one, which relies on seq running 1..n in row order.
	 * Example: a flat row with seq 3 and skey "A" gives index 2 for sKeySet {"A"}.
	 */
	private int[] getMatchSPKeyEntryRowIndexs(IDataModel model, Set<String> sKeySet, Set<String> pKeySet) {
		return model.getEntryEntity("entryentity").stream()
				.filter(r -> (CollectionUtils.isEmpty(sKeySet) || sKeySet.contains(r.getString("skey")))
						&& (CollectionUtils.isEmpty(pKeySet) || pKeySet.contains(r.getString("pkey"))))
				.mapToInt(r -> r.getInt("seq") - 1).toArray();
	}

	private String getSKey1(DynamicObject sEntry) {
		return sEntry.getString("skey1");
	}

	private String getPKey2(DynamicObject pEntry) {
		return pEntry.getString("pkey2");
	}

	/**
	 * Appends a detail row under sEntry in memory only; the caller must add the flat row through
	 * addAllotBillEntry. seq is the new collection size, so a third detail row gets seq 3. New
	 * rows always calculate by percent, and an itemId of 0 or less leaves item2 empty.
	 */
	private DynamicObject addPEntry(DynamicObject sEntry, long itemId, int percent, BigDecimal baseQty) {
		DynamicObjectCollection pEntries = sEntry.getDynamicObjectCollection("pentryentity");
		DynamicObject pEntry = pEntries.addNew();
		pEntry.set("seq", pEntries.size());
		String pKey2 = this.getUniqeKey(pEntry.getInt("seq"));
		pEntry.set("pkey2", pKey2);

		pEntry.set("calculatetype2", CalculateType.BY_PERCENT.toString());
		pEntry.set("percent2", percent);
		pEntry.set("baseqty2", baseQty);

		if (itemId > 0L) {
			DynamicObjectUtils.setDynamicObjectLPkValue(pEntry, "item2", itemId);
		}

		return pEntry;
	}

	/**
	 * Creates a detail row with zero percent and zero quantity. An import uses it for every item
	 * after the first.
	 */
	private DynamicObject addPEntry(DynamicObject sEntry, long itemId) {
		return this.addPEntry(sEntry, itemId, 0, BigDecimal.ZERO);
	}

	/**
	 * Per-instance counter that keeps keys from getUniqeKey distinct, even for two calls in the
	 * same millisecond with the same index.
	 */
	private int uniqeKeyCount;

	/**
	 * The key joins the current epoch millis, the row position and the counter with underscores.
	 * Example: "<millis>_3_7" for position 3 on the seventh call.
	 */
	private String getUniqeKey(int index) {
		return String.valueOf(new Date().getTime()) + "_" + String.valueOf(index) + "_" + (++uniqeKeyCount);
	}

	/**
	 * Cancels the delete when it would remove every row the model holds for that entry. The tip is
	 * shown only for the detail grid. Example: deleting 2 of 2 detail rows is cancelled, while
	 * deleting 1 of 2 is allowed.
	 */
	private void checkNotEmpty(BeforeDeleteRowEventArgs e) {
		int[] deleteIndexs = e.getRowIndexs();
		String entryName = e.getEntryProp().getName();
		if (deleteIndexs != null && deleteIndexs.length > 0) {
			DynamicObjectCollection pEntries = this.getModel().getEntryEntity(entryName);
			if (pEntries.size() == deleteIndexs.length) {
				e.setCancel(true);
				switch (entryName) {
				case "pentryentity":
					this.getView().showTipNotification("分配源下至少需要一条分配明细。");
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Collects the pkey2 of each detail row being deleted, removes the flat rows carrying those
	 * keys, then refreshes the flat grid.
	 */
	private void deletePEntries(int[] deleteIndexs) {
		if (deleteIndexs != null && deleteIndexs.length > 0) {
			DynamicObjectCollection pEntries = this.getModel().getEntryEntity("pentryentity");
			Set<String> pKey2Set = new HashSet<>(deleteIndexs.length);
			for (int index : deleteIndexs) {
				pKey2Set.add(this.getPKey2(pEntries.get(index)));
			}

			this.getModel().deleteEntryRows("entryentity", this.getMatchPKeyEntryRowIndexs(this.getModel(), pKey2Set));
			this.getView().updateView("entryentity");
		}
	}

	private void deleteSEntries(int[] deleteIndexs) {
		if (deleteIndexs != null && deleteIndexs.length > 0) {
			DynamicObjectCollection sEntries = this.getModel().getEntryEntity("sentryentity");
			Set<String> sKey1Set = new HashSet<>(deleteIndexs.length);
			for (int index : deleteIndexs) {
				sKey1Set.add(this.getSKey1(sEntries.get(index)));
			}

			this.getModel().deleteEntryRows("entryentity", this.getMatchSKeyEntryRowIndexs(this.getModel(), sKey1Set));
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * Copies a source row into a flat row. For reference fields whose object is null, the raw
	 * "_id" property is copied instead, so a bare id still reaches the flat row. A null on any
	 * other field is skipped, which leaves the flat row's value unchanged.
	 */
	private void sEntryCopy2Entry(DynamicObject entry, DynamicObject sEntry) {
		for (Entry<String, String> e2s : S2E_MAP.entrySet()) {
			if (sEntry.get(e2s.getKey()) == null) {
				switch (e2s.getKey()) {
				case "material1":
				case "auxpty1":
				case "stockorg1":
				case "warehouse1":
				case "baseunit1":
					entry.set(e2s.getValue() + "_id", sEntry.get(e2s.getKey() + "_id"));
					break;

				default:
					break;
				}
			} else {
				entry.set(e2s.getValue(), sEntry.get(e2s.getKey()));
			}
		}
	}

	/**
	 * Copies a detail row into a flat row. Only item2 gets the "_id" fallback when its object is
	 * null.
	 */
	private void pEntryCopy2Entry(DynamicObject entry, DynamicObject pEntry) {
		for (Entry<String, String> p2e : P2E_MAP.entrySet()) {
			if (pEntry.get(p2e.getKey()) == null) {
				switch (p2e.getKey()) {
				case "item2":
					entry.set(p2e.getValue() + "_id", pEntry.get(p2e.getKey() + "_id"));
					break;
				default:
					break;
				}
			} else {
				entry.set(p2e.getValue(), pEntry.get(p2e.getKey()));
			}
		}
	}

	/**
	 * Reverse copy used when rebuilding the grids. Every mapped field is written here, including
	 * nulls.
	 */
	private void entryCopy2SEntry(DynamicObject entry, DynamicObject sEntry) {
		for (Entry<String, String> e2s : S2E_MAP.entrySet()) {
			sEntry.set(e2s.getKey(), entry.get(e2s.getValue()));
		}
	}

	private void entryCopy2PEntry(DynamicObject entry, DynamicObject pEntry) {
		for (Entry<String, String> p2e : P2E_MAP.entrySet()) {
			pEntry.set(p2e.getKey(), entry.get(p2e.getValue()));
		}
	}

	/**
	 * Zeroes the row's inventory and allotment quantities after stock org, warehouse, material or
	 * aux property changes.
	 */
	private void propertyChangedClearQty(PropertyChangedArgs e) {
		int rowIndex = this.getRowIndex(e);
		this.setValue("invbaseqty1", BigDecimal.ZERO, rowIndex);
		this.setValue("allotbaseqty1", BigDecimal.ZERO, rowIndex);
	}

	/**
	 * The aux property is cleared on any material change because it belongs to the old material.
	 * The base unit is then taken from the new material, or cleared when the material is removed.
	 */
	private void propertyChangedMaterial(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = this.getRowIndex(e);
		DynamicObject material = (DynamicObject) newValue;
		long itemId = 0L;
		DynamicObject sEntry = this.getModel().getEntryRowEntity("sentryentity", rowIndex);
		if (DynamicObjectUtils.getDynamicObjectLPkValue(sEntry, "auxpty1") > 0L) {
			this.setValue("auxpty1", null, rowIndex);
		}

		if (material == null) {
			if (DynamicObjectUtils.getDynamicObjectLPkValue(sEntry, "baseunit1") > 0L) {
				this.setValue("baseunit1", null, rowIndex);
			}
		} else {
			long baseUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(material, "baseunit");
			this.setValue("baseunit1", baseUnitId, rowIndex);

			// 单一Item匹配
			Set<Long> itemIdSet = this.queryItemIdSet(material.getLong("id"));
			// Only a material with exactly one enabled item yields an itemId. Zero items or
			// several items leave it at 0.
			if (!CollectionUtils.isEmpty(itemIdSet) && itemIdSet.size() == 1) {
				itemId = itemIdSet.stream().findFirst().get();
			}
		}

		// Detail rows that already had an item get the single new item, or are cleared, so no item
		// of the old material remains. Empty rows are filled only when a single item exists.
		// Example: a material with two items clears filled rows and leaves empty rows empty.
		DynamicObjectCollection pEntries = sEntry.getDynamicObjectCollection("pentryentity");
		for (DynamicObject pEntry : pEntries) {
			int index = pEntry.getInt("seq") - 1;
			if (DynamicObjectUtils.getDynamicObjectLPkValue(pEntry, "item2") > 0L) {
				this.setValue("item2", itemId > 0L ? itemId : null, index);
			} else {
				if (itemId > 0L) {
					this.setValue("item2", itemId, index);
				}
			}
		}
	}

	/**
	 * Warehouse choices are filtered by stock org, so a warehouse chosen under the old org is
	 * cleared.
	 */
	private void propertyChangedStockOrg(PropertyChangedArgs e) {
		int rowIndex = this.getRowIndex(e);
		this.setValue("warehouse1", null, rowIndex);
	}

	/**
	 * Sets baseqty2 to the parent source row's allotbaseqty1 × percent / 100. Example: 250 and 40
	 * give 100. Dividing by 100 always gives a terminating decimal, so divide without a scale does
	 * not throw here.
	 */
	private void propertyChangedPercent(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = this.getRowIndex(e);

		int percent = (int) newValue;
		DynamicObject pEntry = this.getModel().getEntryRowEntity("pentryentity", rowIndex);
		DynamicObject sEntry = (DynamicObject) pEntry.getParent();
		this.setValue("baseqty2", sEntry.getBigDecimal("allotbaseqty1").multiply(BigDecimal.valueOf(percent))
				.divide(BigDecimal.valueOf(100l)), rowIndex);
	}

	/**
	 * Switching mode zeroes the field the new mode does not use: by percent clears the quantity,
	 * and by quantity clears the percent. A null value changes nothing.
	 */
	private void propertyChangedCalculateType(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (newValue != null) {
			int rowIndex = this.getRowIndex(e);
			CalculateType calculateType = CalculateType.parse(newValue.toString());
			switch (calculateType) {
			case BY_PERCENT:
				this.setValue("baseqty2", BigDecimal.ZERO, rowIndex);
				break;
			case BY_QTY:
				this.setValue("percent2", 0, rowIndex);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Totals baseqty2 over the current source row's detail rows into sumbaseqty1, for example 30 +
	 * 45 gives 75. It reads the grid's current source row, not an event row, so the right source
	 * row must be current.
	 */
	private void propertyChangedBaseQty() {
		int index = this.getModel().getEntryCurrentRowIndex("sentryentity");
		DynamicObject sEntry = this.getModel().getEntryRowEntity("sentryentity", index);
		BigDecimal sumQty = sEntry.getDynamicObjectCollection("pentryentity").stream()
				.map(r -> r.getBigDecimal("baseqty2")).reduce(BigDecimal.ZERO, BigDecimal::add);
		this.setValue("sumbaseqty1", sumQty, index);
	}

	/**
	 * Recomputes quantity only for detail rows in by-percent mode; by-quantity rows keep their
	 * entered quantity. A null new value counts as zero. Example: allot 80 and percent 25 give 20.
	 * A write happens only when compareTo differs, so 20 and 20.00 count as equal and are not
	 * rewritten.
	 */
	private void propertyChangedAllotBaseQty(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = this.getRowIndex(e);
		BigDecimal allotBaseQty = newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue;
		DynamicObject sEntry = this.getModel().getEntryRowEntity("sentryentity", rowIndex);
		DynamicObjectCollection pEntries = sEntry.getDynamicObjectCollection("pentryentity");
		for (DynamicObject pEntry : pEntries) {
			if (CalculateType.BY_PERCENT == CalculateType.parse(pEntry.getString("calculatetype2"))) {
				BigDecimal percent = pEntry.getBigDecimal("percent2");
				BigDecimal baseQty = pEntry.getBigDecimal("baseqty2");
				BigDecimal baseQtyNew = allotBaseQty.multiply(percent).divide(BigDecimal.valueOf(100l));
				if (baseQtyNew.compareTo(baseQty) != 0) {
					this.setValue("baseqty2", baseQtyNew, pEntry.getInt("seq") - 1);
				}
			}
		}
	}

	/**
	 * Copies a changed source or detail field into the flat entry. The two key fields are skipped
	 * because flat rows receive their keys when they are created.
	 */
	private void propertyChangedSetEntry(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		int rowIndex = this.getRowIndex(e);

		switch (key) {
		case "skey1":
		case "pkey2":
			break;
		default:
			Object newValue = e.getChangeSet()[0].getNewValue();
			// A source field is written to every flat row sharing the row's skey1, one per detail
			// row. The break skips the detail-map check.
			if (S2E_MAP.containsKey(key)) {
				String sKey = this.getStringValue("skey1", rowIndex);
				int[] matchSPKeyEntryRowIndexs = this.getMatchSKeyEntryRowIndexs(this.getModel(), sKey);
				for (int i : matchSPKeyEntryRowIndexs) {
					this.setValue(S2E_MAP.get(key), newValue, i);
				}
				break;
			}

			// A detail field is written to the single flat row with the same pkey2.
			if (P2E_MAP.containsKey(key)) {
				String pKey = this.getStringValue("pkey2", rowIndex);
				this.setValue(P2E_MAP.get(key), newValue, this.getMatchPKeyEntryRowIndex(this.getModel(), pKey));
			}
			break;
		}
	}

	/**
	 * Merges an inventory query result into the grids. Results are first summed per item plus
	 * inventory dimensions. They are then grouped by dimensions without the item, so each group
	 * matches one source row and lists each item at most once. Existing source rows are matched on
	 * the same dimension key, and when several rows share a key the first one wins.
	 */
	private void closedCallBackInvImport(ClosedCallBackEvent e) {
		List<EntityInvQueryResult> results = OcocicHelper.closedCallBackEntityInvetoryQuery(e);
		if (!CollectionUtils.isEmpty(results)) {
			// 使用itemid对库存信息进行去重
			Map<String, List<EntityInvQueryResult>> itemResultMap = results.stream()
					.collect(Collectors.groupingBy(r -> String.join("#", String.valueOf(r.getItemId()),
							String.valueOf(r.getMaterialId()), String.valueOf(r.getAuxptyId()),
							String.valueOf(r.getStockOrgId()), String.valueOf(r.getWarehouseId()),
							String.valueOf(r.getBaseUnitId()))));

			// Each group collapses into one result carrying the shared ids and the summed base
			// quantity. Example: lines of 5 and 7 for the same item and warehouse become one line
			// of 12.
			List<EntityInvQueryResult> itemResultList = itemResultMap.values().stream().map(r -> {
				EntityInvQueryResult result = new EntityInvQueryResult();
				for (EntityInvQueryResult tempResult : r) {
					result.setItemId(tempResult.getItemId());
					result.setMaterialId(tempResult.getMaterialId());
					result.setAuxptyId(tempResult.getAuxptyId());
					result.setStockOrgId(tempResult.getStockOrgId());
					result.setWarehouseId(tempResult.getWarehouseId());
					result.setBaseUnitId(tempResult.getBaseUnitId());
					result.setBaseQty(result.getBaseQty().add(tempResult.getBaseQty()));
				}
				return result;
			}).collect(Collectors.toList());

			// 按物料、辅助属性、库存组织、仓库、基本单位对库存信息进行分组
			Map<String, List<EntityInvQueryResult>> sEntryResultMap = itemResultList.stream()
					.collect(Collectors.groupingBy(r -> String.join("#", String.valueOf(r.getMaterialId()),
							String.valueOf(r.getAuxptyId()), String.valueOf(r.getStockOrgId()),
							String.valueOf(r.getWarehouseId()), String.valueOf(r.getBaseUnitId()))));
			DynamicObjectCollection sEntries = this.getModel().getEntryEntity("sentryentity");
			Map<String, DynamicObject> groupedSEntryMap = sEntries.stream()
					.collect(Collectors.toMap(r -> String.join("#",
							DynamicObjectUtils.getDynamicObjectSPkValue(r, "material1"),
							DynamicObjectUtils.getDynamicObjectSPkValue(r, "auxpty1"),
							DynamicObjectUtils.getDynamicObjectSPkValue(r, "stockorg1"),
							DynamicObjectUtils.getDynamicObjectSPkValue(r, "warehouse1"),
							DynamicObjectUtils.getDynamicObjectSPkValue(r, "baseunit1")), r -> r, (t1, t2) -> t1));

			boolean isChange = false;
			for (Entry<String, List<EntityInvQueryResult>> groupedReusltEntry : sEntryResultMap.entrySet()) {
				List<EntityInvQueryResult> sEntryResultList = groupedReusltEntry.getValue();
				String key = groupedReusltEntry.getKey();
				DynamicObject sEntry = groupedSEntryMap.get(key);
				// A new dimension combination creates a source row from the group's first result,
				// including that result's invbaseqty1. Allotment and sum quantities are prefilled
				// only when that quantity is positive. The first item's detail row gets 100
				// percent of allotbaseqty1, and further items get zero percent. updateEntryCache
				// runs before each flat row is added.
				if (sEntry == null) {
					sEntry = sEntries.addNew();
					isChange = true;
					boolean isFirst = true;
					for (EntityInvQueryResult result : sEntryResultList) {
						if (isFirst) {
							sEntry.set("seq", sEntries.size());
							sEntry.set("skey1", this.getUniqeKey(sEntry.getInt("seq")));
							DynamicObjectUtils.setDynamicObjectLPkValue(sEntry, "stockorg1", result.getStockOrgId());
							DynamicObjectUtils.setDynamicObjectLPkValue(sEntry, "warehouse1", result.getWarehouseId());
							DynamicObjectUtils.setDynamicObjectLPkValue(sEntry, "material1", result.getMaterialId());
							DynamicObjectUtils.setDynamicObjectLPkValue(sEntry, "auxpty1", result.getAuxptyId());
							DynamicObjectUtils.setDynamicObjectLPkValue(sEntry, "baseunit1", result.getBaseUnitId());
							sEntry.set("invbaseqty1", result.getBaseQty());
							if (BigDecimal.ZERO.compareTo(result.getBaseQty()) < 0) { // 存货大于零才默认填充
								sEntry.set("allotbaseqty1", result.getBaseQty());
								sEntry.set("sumbaseqty1", result.getBaseQty());
							}
						}

						DynamicObject pEntry = isFirst
								? this.addPEntry(sEntry, result.getItemId(), 100, sEntry.getBigDecimal("allotbaseqty1"))
								: this.addPEntry(sEntry, result.getItemId());
						this.getModel().updateEntryCache(sEntries);
						this.addAllotBillEntry(pEntry);
						isFirst = false;
					}
				} else {
					// For an existing source row, the first result refreshes invbaseqty1.
					// allotbaseqty1 is filled only if it is zero and the result is positive. Only
					// items not already on a detail row get a new zero-percent detail row and flat
					// row. The first result sets isChange even when no row is added.
					boolean isFirst = true;
					Set<Long> existItemIdSet = sEntry.getDynamicObjectCollection("pentryentity").stream()
							.map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "item2"))
							.collect(Collectors.toSet());
					for (EntityInvQueryResult result : sEntryResultList) {
						if (isFirst) {
							sEntry.set("invbaseqty1", result.getBaseQty());
							if (BigDecimal.ZERO.compareTo(sEntry.getBigDecimal("allotbaseqty1")) == 0
									&& BigDecimal.ZERO.compareTo(result.getBaseQty()) < 0) {
								sEntry.set("allotbaseqty1", result.getBaseQty());
							}
							this.getModel().updateEntryCache(sEntries);
							isChange = true;
						}

						if (!existItemIdSet.contains(result.getItemId())) {
							DynamicObject pEntry = this.addPEntry(sEntry, result.getItemId());
							this.addAllotBillEntry(pEntry);
							isChange = true;
						}
						isFirst = false;
					}
				}
			}

			// Only after a change are the views refreshed, the first source and detail rows
			// selected, and the flat selection resynced.
			if (isChange) {
				this.getView().updateView("sentryentity");
				this.getView().updateView("entryentity");
				this.selectEntryRow("sentryentity", 0, true);
				this.selectEntryRow("pentryentity", 0, true);
				this.selectAllotBillEntry();
			}
		}
	}

	/**
	 * Adds a channel row for each picked channel not already listed, dropping duplicates by id; a
	 * pick made up only of listed channels changes nothing. loadRefence then fills the reference
	 * objects of all channel rows before the view is refreshed and the allot type recomputed.
	 */
	private void closedCallBackNewSubEntry(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			if (!CollectionUtils.isEmpty(rows)) {
				DynamicObjectCollection subEntries = this.getModel().getEntryEntity("subentryentity");
				Set<Long> existChannelIdSet = subEntries.stream()
						.map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel")).collect(Collectors.toSet());
				List<Long> channelIds = rows.stream().map(r -> (Long) r.getPrimaryKeyValue())
						.filter(r -> !existChannelIdSet.contains(r)).collect(Collectors.toList());

				if (!CollectionUtils.isEmpty(channelIds)) {
					for (Long channelId : channelIds) {
						DynamicObject subEntry = subEntries.addNew();
						DynamicObjectUtils.setDynamicObjectLPkValue(subEntry, "channel", channelId);
					}
					BusinessDataServiceHelper.loadRefence(subEntries.toArray(), subEntries.getDynamicObjectType());

					this.getView().updateView("subentryentity");
					this.resetPEntryAllotType();
				}

			}
		}
	}

	/**
	 * Derives the allot type and ckey from the channel rows through AllotBillHandler. Each value
	 * is written onto the current detail row only when it differs from the stored one, and a null
	 * type is stored as an empty string.
	 */
	private void resetPEntryAllotType() {
		DynamicObjectCollection subEntries = this.getModel().getEntryEntity("subentryentity");
		int pEntryIndex = this.getModel().getEntryCurrentRowIndex("pentryentity");
		AllotType oldAllotType = AllotType.parse(this.getStringValue("allottype2", pEntryIndex));
		AllotType newAllotType = AllotBillHandler.getAllotType(subEntries);

		if (oldAllotType != newAllotType) {
			this.getModel().setValue("allottype2", newAllotType == null ? "" : newAllotType.toString(), pEntryIndex);
		}

		String newCKey = AllotBillHandler.getCkey(subEntries);
		String oldCKey = (String) this.getModel().getValue("ckey2", pEntryIndex);
		if (!newCKey.equals(oldCKey)) {
			this.getModel().setValue("ckey2", newCKey, pEntryIndex);
		}
	}

	/**
	 * Rebuilds the source and detail grids from the flat entry. Flat rows grouped by skey each
	 * become one source row, filled from the group's first flat row, and each flat row becomes one
	 * detail row numbered from 1. groupingBy uses a HashMap, so source rows follow its iteration
	 * order rather than flat-row order. An empty flat entry leaves the grids untouched.
	 */
	private void resetSPEntryFromEntry() {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (!CollectionUtils.isEmpty(entries)) {
			DynamicObjectCollection sEntries = this.getModel().getEntryEntity("sentryentity");
			sEntries.clear();
			Map<String, List<DynamicObject>> groupedEntryMap = entries.stream()
					.collect(Collectors.groupingBy(r -> r.getString("skey")));
			for (List<DynamicObject> groupedEntryList : groupedEntryMap.values()) {
				DynamicObject sEntry = sEntries.addNew();
				for (DynamicObject groupedEntry : groupedEntryList) {
					// skey1 is empty only on the freshly added source row, so source fields are
					// copied once per group.
					if (StringUtils.isEmpty(sEntry.getString("skey1"))) {
						this.entryCopy2SEntry(groupedEntry, sEntry);
					}

					DynamicObject pEntry = sEntry.getDynamicObjectCollection("pentryentity").addNew();
					pEntry.set("seq", sEntry.getDynamicObjectCollection("pentryentity").size());
					this.entryCopy2PEntry(groupedEntry, pEntry);
				}
			}
			this.getView().updateView("sentryentity");
			this.selectEntryRow("sentryentity", 0, true);
			this.selectEntryRow("pentryentity", 0, true);
			this.selectAllotBillEntry();
		}
	}

	/**
	 * Creates a source row with one detail row and its flat row. Selecting the new source row
	 * first makes it current, so the following detail row is created for it. percent2 is set to
	 * 100 only after the flat row with the new pkey2 exists.
	 */
	private void addSEntryRow() {
		int sIndex = this.getModel().createNewEntryRow("sentryentity");
		String sKey1 = this.getUniqeKey(sIndex + 1);
		this.setValue("skey1", sKey1, sIndex);
		this.selectEntryRow("sentryentity", sIndex, true);

		// add pentryentity
		int pIndex = this.getModel().createNewEntryRow("pentryentity");
		String pKey2 = this.getUniqeKey(pIndex + 1);
		this.setValue("pkey2", pKey2, pIndex);
		DynamicObject pEntry = this.getModel().getEntryRowEntity("pentryentity", pIndex);
		this.addAllotBillEntry(pEntry);
		this.getView().updateView("entryentity");
		this.selectAllotBillEntry();
		this.setValue("percent2", 100, pIndex);
	}

	/**
	 * Requires a current source row with a key. pkey2 is set before addAllotBillEntry copies the
	 * row, so the flat row carries the key. Single-item autofill runs after the flat row exists,
	 * and only while item2 is empty.
	 */
	private void addPEntryRow() {
		if (StringUtils.isNotEmpty(this.getCurrentRowSPKey("sentryentity", "skey1"))) {
			int pIndex = this.getModel().createNewEntryRow("pentryentity");
			DynamicObject pEntry = this.getModel().getEntryRowEntity("pentryentity", pIndex);
			String pKey2 = this.getUniqeKey(pIndex + 1);
			this.setValue("pkey2", pKey2, pIndex);

			this.selectEntryRow("pentryentity", pIndex, true);
			this.addAllotBillEntry(pEntry);
			this.getView().updateView("entryentity");
			this.selectAllotBillEntry();

			// 单一Item自动填充
			DynamicObject sEntry = (DynamicObject) pEntry.getParent();
			long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(sEntry, "material1");
			long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(pEntry, "item2");
			if (materialId > 0L && itemId == 0L) {
				Set<Long> itemIdSet = this.queryItemIdSet(materialId);
				if (!CollectionUtils.isEmpty(itemIdSet) && itemIdSet.size() == 1) {
					this.setValue("item2", itemIdSet.stream().findFirst().get(), pIndex);
				}

			}
		} else {
			this.getView().showTipNotification("请先选择一条分配源。");
		}
	}

	/**
	 * Appends a flat row for pEntry, filled first from its parent source row and then from the
	 * detail row. seq is the row's 1-based position. updateEntryCache lets the model see a row
	 * that was added directly to the collection.
	 */
	private void addAllotBillEntry(DynamicObject pEntry) {
		DynamicObject sEntry = (DynamicObject) pEntry.getParent();
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		DynamicObject entry = entries.addNew();
		entry.set("seq", entries.indexOf(entry) + 1);
		this.sEntryCopy2Entry(entry, sEntry);
		this.pEntryCopy2Entry(entry, pEntry);

		this.getModel().updateEntryCache(entries);
	}

	private void selectEntryRow(String entity, int index, boolean forceRefocus) {
		EntryGrid grid = this.getView().getControl(entity);
		grid.selectRows(index, forceRefocus);
	}

	/**
	 * Selects the current row, without forcing focus, only when the grid has no selection.
	 */
	private void autoSelectRow(String entity) {
		EntryGrid grid = this.getView().getControl(entity);
		int[] selectedIndexs = grid.getSelectRows();
		if (selectedIndexs.length == 0) {
			this.selectEntryRow(entity, this.getCurrentRowIndex(entity), false);
		}
	}

	/**
	 * Returns "" when the grid has no current row or the row is null; callers test for emptiness.
	 */
	private String getCurrentRowSPKey(String entity, String key) {
		String spKey = "";
		int index = this.getCurrentRowIndex(entity);
		if (index >= 0) {
			DynamicObject entry = this.getModel().getEntryRowEntity(entity, index);
			spKey = entry == null ? "" : entry.getString(key);
		}
		return spKey;
	}

	/**
	 * Moves the flat grid's selection to the flat row of the current detail row when they differ.
	 * Does nothing when the current detail row has no key.
	 */
	private void selectAllotBillEntry() {
		String pKey2 = this.getCurrentRowSPKey("pentryentity", "pkey2");
		if (StringUtils.isNotEmpty(pKey2)) {
			String pKey = this.getCurrentRowSPKey("entryentity", "pkey");
			if (!pKey2.equals(pKey)) {
				int matchEntryIndex = this.getMatchPKeyEntryRowIndex(this.getModel(), pKey2);
				if (matchEntryIndex >= 0) {
					this.selectEntryRow("entryentity", matchEntryIndex, true);
				}
			}
			this.autoSelectRow("sentryentity");
			this.autoSelectRow("pentryentity");
			this.autoSelectRow("entryentity");
		}
	}

	/**
	 * Filters for enabled items of the given material. Shared by the item picker and the
	 * single-item lookup.
	 */
	private List<QFilter> buildItemFilter(long materialId) {
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(F7Utils.getEnableFilter());
		qFilters.add(new QFilter("material", "=", materialId));
		return qFilters;
	}

	/**
	 * Returns the ids of matching ocdbd_iteminfo rows, or an empty set when none match.
	 */
	private Set<Long> queryItemIdSet(long materialId) {
		List<QFilter> qFilterList = this.buildItemFilter(materialId);
		DynamicObjectCollection itemCol = QueryServiceHelper.query("ocdbd_iteminfo", "id",
				qFilterList.stream().toArray(QFilter[]::new));
		return itemCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
	}
}
