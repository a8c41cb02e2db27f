/*
 * Fills in an allot bill through its form and checks how three grids stay linked. sentryentity
 * holds allot sources, pentryentity holds the details of the source in focus, and entryentity
 * holds one flat row per detail, which is what gets saved. Flat rows carry the source key skey and
 * the detail key pkey, so edits and deletions in the upper grids reach them. Each test starts from
 * a fresh fixture and a new bill whose org is set first.
 */
package kd.occ.ococic.formplugin.allot;

import static java.util.Arrays.asList;
import static kd.occ.ococic.formplugin.InvFormFixture.picker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.occ.ococic.formplugin.InvFormFixture;

/** The allot bill's source, detail and flat grids as a user fills them in. */
class AllotBillEditTest {
    private InvFormFixture f;
    private FormView bill;
    private IDataModel m;

    @BeforeEach
    void setUp() {
        f = new InvFormFixture();
        bill = FormHost.openBill("ococic_allotbill", null);
        m = bill.getModel();
        m.setValue("org", f.org);
    }

    @Test
    void sourceDetailAndFlatRowStayInStepAndTheBillSaves() {
        bill.invokeOperation("newsentry");
        m.setValue("stockorg1", f.org, 0);
        // With stock org O1 set on the source row, the warehouse picker lists O1's two warehouses,
        // BW1 and BW2.
        assertEquals(asList(f.bdWarehouse, f.bdWarehouse2), picker(bill, "warehouse1", 0));
        m.setValue("warehouse1", f.bdWarehouse, 0);
        m.setValue("material1", f.material, 0);
        m.setValue("allotbaseqty1", new BigDecimal("10"), 0);
        // Adding a detail opens a channel list; picking row 0 and closing the list puts that
        // channel on the detail, which shows up as ckey below.
        bill.invokeOperation("newsubentry");
        FormShowParameter shown = bill.getShownForms().get(1);
        ListView channels = (ListView) FormHost.show(shown);
        channels.getBillList().selectRows(0);
        FormHost.closeForm(shown, channels.getSelectedRows());

        DynamicObject flat = m.getEntryRowEntity("entryentity", 0);
        // One flat row results. It copies the stock org, warehouse, material and its base unit,
        // and the item of M1, holds 10 as allot, base and sum quantity, has allot type B, and
        // stores the channel id as text in ckey.
        assertEquals(asList(1, f.org, f.bdWarehouse, f.material, f.unit, f.item, "10", "10", "10", "B",
                        String.valueOf(f.channel)), asList(m.getEntryRowCount("entryentity"), flat.get("stockorg_id"),
                        flat.get("warehouse_id"), flat.get("material_id"), flat.get("baseunit_id"), flat.get("item_id"),
                        flat.getBigDecimal("allotbaseqty").toPlainString(), flat.getBigDecimal("baseqty").toPlainString(),
                        flat.getBigDecimal("sumbaseqty").toPlainString(), flat.get("allottype"), flat.get("ckey")));
        // The flat row's skey and pkey equal source row 0's skey1 and detail row 0's pkey2, and
        // the source's sum is the 10 of its one detail.
        assertEquals(asList(m.getValue("skey1", 0), m.getValue("pkey2", 0), "10"), asList(flat.get("skey"),
                flat.get("pkey"), m.getEntryRowEntity("sentryentity", 0).getBigDecimal("sumbaseqty1").toPlainString()));
        assertTrue(bill.invokeOperation("save").isSuccess());
        // Reopening the saved bill rebuilds one source and one detail, and the detail carries the
        // item and base quantity 10.
        IDataModel saved = FormHost.openBill("ococic_allotbill", m.getDataEntity().getPkValue()).getModel();
        assertEquals(asList(1, 1, f.item, "10"), asList(saved.getEntryRowCount("sentryentity"),
                saved.getEntryRowCount("pentryentity"), saved.getValue("item2_id", 0),
                saved.getEntryRowEntity("pentryentity", 0).getBigDecimal("baseqty2").toPlainString()));
    }

    @Test
    void gridsAskForSourceDetailStockOrgAndMaterialFirst() {
        // newpentry and newsubentry are refused with tips because no source or detail is chosen
        // yet; newsentry works and creates a source together with its detail and flat row.
        bill.invokeOperation("newpentry");
        bill.invokeOperation("newsubentry");
        bill.invokeOperation("newsentry");
        assertNull(picker(bill, "warehouse1", 0));
        assertNull(picker(bill, "item2", 0));
        m.deleteEntryRows("pentryentity", new int[]{0});
        // distinct() folds repeated tips. The last tip comes from deleting the source's only
        // detail, which is refused, so each grid keeps its one row.
        assertEquals(asList("请先选择一条分配源。", "请选择一条分配明细。", "请先选择库存组织。", "请先选择物料。",
                "分配源下至少需要一条分配明细。"), bill.getTips().stream().distinct().collect(Collectors.toList()));
        assertEquals(asList(1, 1, 1), asList(m.getEntryRowCount("sentryentity"), m.getEntryRowCount("pentryentity"),
                m.getEntryRowCount("entryentity")));
    }

    @Test
    void detailsSumIntoTheirSourceAndDeletingRowsDeletesTheirFlatRows() {
        // The new source brings detail row 0 with it, which is why percent2 can be set on row 0
        // without a newpentry.
        bill.invokeOperation("newsentry");
        m.setValue("material1", f.material, 0);
        m.setValue("allotbaseqty1", new BigDecimal("10"), 0);
        bill.invokeOperation("newpentry");
        // Worked sum: row 0 at 50% of 10 gives 5, and row 1 with calculatetype2 B takes the fixed
        // 4, so the source sums to 9 and the flat rows hold 5 and 4; row 1's item is filled from
        // the source's material.
        m.setValue("calculatetype2", "B", 1);
        m.setValue("baseqty2", new BigDecimal("4"), 1);
        m.setValue("percent2", 50, 0);
        assertEquals(asList(f.item, "9", asList("5", "4")), asList(m.getValue("item2_id", 1),
                m.getEntryRowEntity("sentryentity", 0).getBigDecimal("sumbaseqty1").toPlainString(),
                m.getEntryEntity("entryentity").stream().map(r -> r.getBigDecimal("baseqty").toPlainString())
                        .collect(Collectors.toList())));

        Object keptKey = m.getValue("pkey2", 1);
        // Deleting detail 0 removes only its own flat row, leaving the one keyed by row 1's pkey2,
        // and the sum drops to 4.
        m.deleteEntryRows("pentryentity", new int[]{0});
        assertEquals(asList(1, keptKey, "4"), asList(m.getEntryRowCount("entryentity"),
                m.getEntryRowEntity("entryentity", 0).get("pkey"),
                m.getEntryRowEntity("sentryentity", 0).getBigDecimal("sumbaseqty1").toPlainString()));
        // Deleting the source deletes every flat row under it.
        m.deleteEntryRows("sentryentity", new int[]{0});
        assertEquals(0, m.getEntryRowCount("entryentity"));
    }
}
