/*
 * Opens the inventory report form, both back office and B2B, and checks what its plug-ins do as a
 * user fills it in. The tests cover which channels, items, units, lots and locations the pickers
 * allow, and what picking an item, lot or warehouse fills into the row. They also cover how a
 * channel change asks before clearing rows and how the B2B form starts from the login user's
 * channel. Each test builds a fresh fixture, and billWithItem gives a report of channel C1 with
 * one row of item I1.
 */
package kd.occ.ococic.formplugin.inventoryreport;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.occ.ococic.formplugin.InvFormFixture.picker;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.occ.ococic.formplugin.InvFormFixture;

/** The inventory report edit forms (back office and B2B portal) as a user fills them in. */
class InventoryReportEditTest {
    private InvFormFixture f;

    @BeforeEach
    void setUp() {
        f = new InvFormFixture();
    }

    /** A new report of channel C1 with one row of item I1. */
    private FormView billWithItem() {
        FormView bill = FormHost.openBill("ococic_inventoryreport", null);
        bill.getModel().setValue("reportchannelid", f.channel);
        bill.invokeOperation("newentry");
        bill.getModel().setValue("itemid", f.item, 0);
        return bill;
    }

    /** The channel and item pickers list only C1 (user's) and I1 (saleable to C1). */
    @Test
    void itemAndLotFillTheRowAndTheBillSaves() {
        FormView bill = FormHost.openBill("ococic_inventoryreport", null);
        IDataModel m = bill.getModel();
        m.setValue("org", f.org);
        // Once org O1 is set, the channel picker shows only C1; C2 is left out even though O1
        // supplies it, since only C1 is linked to user 7.
        assertEquals(asList(f.channel), picker(bill, "reportchannelid", 0));
        m.setValue("reportchannelid", f.channel);
        bill.invokeOperation("newentry");
        assertEquals(asList(f.item), picker(bill, "itemid", 0));
        // Picking I1 fills material M1, unit PCS, the channel as owner and keeper, and W1, the
        // channel's only warehouse and its default.
        m.setValue("itemid", f.item, 0);
        // Typing L9 finds the lot and, since the lot has a single date row, fills its production
        // and expiry dates without asking; qty 5 gives base qty 5 because unit and base unit are
        // both PCS.
        m.setValue("lotnumber", "L9", 0);
        m.setValue("qty", new BigDecimal("5"), 0);

        DynamicObject row = m.getEntryRowEntity("entryentity", 0);
        assertEquals(asList(f.material, f.unit, "ocdbd_channel", f.channel, f.channel, f.warehouse, f.lot,
                        InvFormFixture.PRODUCED, InvFormFixture.EXPIRES, new BigDecimal("5")),
                asList(row.get("materialid_id"), row.get("unitid_id"), row.get("ownertype"), row.get("ownerid_id"),
                        row.get("keeperid_id"), row.get("warehouseid_id"), row.get("lotnumberid_id"),
                        row.get("productdate"), row.get("expiredate"), row.get("baseqty")));
        assertTrue(bill.invokeOperation("save").isSuccess());
        DynamicObject saved = DataStore.find("ococic_inventoryreport", m.getDataEntity().getPkValue());
        // The saved report keeps the lot's id, not just its number.
        assertEquals(f.lot, saved.getDynamicObjectCollection("entryentity").get(0).get("lotnumberid_id"));
    }

    @Test
    void b2bBillStartsWithLoginChannelOrgAndBillTypeAndSavesTheType() {
        FormView bill = FormHost.openBill("ococic_inventoryreport_b2b", null);
        IDataModel m = bill.getModel();
        // A new B2B report starts from user 7's channel C1, its org O1 and bill type 1003, with
        // org locked and the bill type required.
        assertEquals(asList(f.channel, f.org, 1003L, false, true),
                asList(m.getDataEntity().get("reportchannelid_id"), m.getDataEntity().get("org_id"),
                        m.getDataEntity().get("billtypedata_id"), bill.isEnabled("org", 0),
                        ((FieldEdit) bill.getControl("billtypedata")).isMustInput()));
        assertEquals(asList(f.channel), picker(bill, "reportchannelid", 0));
        bill.invokeOperation("newentry");
        m.setValue("itemid", f.item, 0);
        assertTrue(bill.invokeOperation("save").isSuccess());
        // The chosen bill type is saved into billtypeid.
        assertEquals(1003L, DataStore.find("ococic_inventoryreport", m.getDataEntity().getPkValue()).get("billtypeid_id"));

        // User 8 has no channel-user record in the fixture, so opening the B2B form throws instead
        // of starting a report.
        RequestContext.get().setCurrUserId(8L);
        assertEquals("当前渠道未启用库存职能，不能上报库存。",
                assertThrows(KDBizException.class, () -> FormHost.openBill("ococic_inventoryreport_b2b", null)).getMessage());
    }

    @Test
    void pickersWaitForOrgChannelItemAndWarehouse() {
        FormView bill = FormHost.openBill("ococic_inventoryreport", null);
        IDataModel m = bill.getModel();
        // Each check lacks the field it depends on: the channel picker needs org, the item picker
        // needs channel, the unit picker and the lotnumber click need item, and the location
        // picker needs warehouse. That yields the five tips in that order.
        assertNull(picker(bill, "reportchannelid", 0));
        m.setValue("org", f.org);
        bill.invokeOperation("newentry");
        assertNull(picker(bill, "itemid", 0));
        m.setValue("reportchannelid", f.channel);
        assertNull(picker(bill, "unitid", 0));
        FormHost.click(bill, "lotnumber");
        m.setValue("itemid", f.item, 0);
        // The item brings W1 in, so the warehouse is cleared on purpose to make the location
        // picker refuse.
        m.setValue("warehouseid", null, 0);
        assertNull(picker(bill, "locationid", 0));
        assertEquals(asList("请先选择渠道库存组织。", "请先选择上报渠道。", "请先选择商品。", "请先选择商品。", "请先选择仓库。"),
                bill.getTips());
        // Neither the lotnumber click nor any refused picker opened a form.
        assertTrue(bill.getShownForms().isEmpty());
    }

    @Test
    void pickingAWarehouseBringsItsDefaultLocation() {
        IDataModel m = billWithItem().getModel();
        // W1 is already on the row from the item, so it is cleared and then set again to pick it
        // anew.
        m.setValue("warehouseid", null, 0);
        m.setValue("warehouseid", f.warehouse, 0);
        // The expected location is warehouse entry row 1, the default one, whose id the fixture
        // reuses as the location's id.
        assertEquals(DataStore.find("ococic_warehouse", f.warehouse).getDynamicObjectCollection("entryentity").get(1)
                .getPkValue(), m.getValue("locationid_id", 0));
    }

    @Test
    void channelChangeAsksBeforeClearingRows() {
        FormView bill = billWithItem();
        IDataModel m = bill.getModel();
        m.setValue("reportchannelid", f.channel2);
        // Changing the channel of a report that has rows only asks; answering No restores C1 and
        // keeps the I1 row.
        assertEquals("上报渠道发生变更，确认删除分录吗？", bill.getConfirms().get(0).message);
        FormHost.answerConfirm(bill, MessageBoxResult.No);
        assertEquals(asList(f.channel, (Object) f.item),
                asList(m.getValue("reportchannelid_id"), m.getValue("itemid_id", 0)));

        m.setValue("reportchannelid", f.channel2);
        // Answering Yes keeps C2 and leaves a single empty row, with item id 0, in place of the
        // old rows.
        FormHost.answerConfirm(bill, MessageBoxResult.Yes);
        assertEquals(asList(f.channel2, 1, 0L), asList(m.getValue("reportchannelid_id"),
                m.getEntryRowCount("entryentity"), m.getValue("itemid_id", 0)));
    }

    @Test
    void lotWithSeveralDatesOpensTheLotListAndThePickedDatesFillTheRow() {
        DynamicObject lot = DataStore.find("ococic_lot", f.lot);
        Date produced2 = new Date(1_650_000_000_000L);
        // A second date row, with only a production date, gives L9 more than one set of dates.
        lot.getDynamicObjectCollection("ococic_lotdate").addNew().set("productdate", produced2);
        SaveServiceHelper.save(new DynamicObject[]{lot});
        Object dateRow = lot.getDynamicObjectCollection("ococic_lotdate").get(1).getPkValue();

        FormView bill = billWithItem();
        IDataModel m = bill.getModel();
        m.setValue("lotnumber", "L9", 0);
        // With several date rows the lot is not resolved at once: a lot list opens, and the row's
        // lot stays 0 until a row is picked.
        ListShowParameter lots = (ListShowParameter) bill.getShownForms().get(0);
        assertEquals(asList("商品批号", 0L), asList(lots.getCaption(), m.getValue("lotnumberid_id", 0)));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        // The picked row names the lot and its second date row; that row's production date is
        // copied, and its missing expiry date leaves expiredate null.
        picked.add(new ListSelectedRow(f.lot, dateRow));
        FormHost.closeForm(lots, picked);
        assertEquals(asList(f.lot, produced2, null), asList(m.getValue("lotnumberid_id", 0),
                m.getValue("productdate", 0), m.getValue("expiredate", 0)));
    }
}
