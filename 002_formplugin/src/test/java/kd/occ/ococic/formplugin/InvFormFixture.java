/*
 * Builds, per instance, the base records that the report, allot and picker form tests need, and
 * keeps their ids in final fields. The constructor clears the store, sets user 7 and saves the
 * records in dependency order. picker fires a field's before-select event and, unless a listener
 * cancels it, opens the resulting list and returns the ids it lists.
 */
package kd.occ.ococic.formplugin;

import static kd.occ.ococic.opplugin.stockbill.StockBillFixture.rec;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;

/** Base data of the report, allot and picker forms: user 7 works for channel C1 (storage function, report mode B) of
 * inventory org O1; item I1 of material M1 (unit PCS), I2 of M2 not saleable; channel warehouse W1 (second location
 * default) with lot L9;
 * O1's warehouses BW1, BW2; channel C2 also supplied by O1. */
public class InvFormFixture {
    /**
     * Fixed production and expiry dates of lot L9's single date row, so tests can compare the
     * row's dates exactly.
     */
    public static final Date PRODUCED = new Date(1_600_000_000_000L);
    public static final Date EXPIRES = new Date(1_700_000_000_000L);
    public final long org;
    public final long unit;
    public final long material;
    public final long item;
    public final long channel;
    public final long channel2;
    public final long warehouse;
    public final long lot;
    public final long bdWarehouse;
    public final long bdWarehouse2;

    public InvFormFixture() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(7L);
        // The bill type and the channel function get fixed ids, because channel() points at
        // function 1002 and the B2B report test expects bill type 1003.
        rec("bos_billtype", "id", 1003L, "number", "ococic_inventoryreport_BT_S");
        rec("ocdbd_channel_function", "id", 1002L, "number", "003");
        org = rec("bos_org", "number", "O1", "fisinventory", true);
        unit = rec("bd_measureunits", "number", "PCS", "precision", 0);
        material = rec("bd_material", "number", "M1", "baseunit", unit);
        // item must be assigned before channel() runs, since channel() puts item into the
        // authorisation row; read any earlier, the field would still hold its default 0.
        item = rec("ocdbd_iteminfo", "number", "I1", "material", material, "baseunit", unit, "stockunit", unit,
                "enable", "1", "status", "C");
        // No authorisation row lists I2, so it is not among the items offered to C1.
        rec("ocdbd_iteminfo", "number", "I2", "material", rec("bd_material", "number", "M2"), "enable", "1",
                "status", "C");
        channel = channel("C1");
        channel2 = channel("C2");
        // Links user 7 to channel C1 only, through one enabled channel row and one role row.
        rec("ocdbd_cuser", "user", 7L, "enable", "1", "entryentity", new Object[][]{{"channel", channel, "enable", "1"}},
                "role", new Object[][]{{"fbasedataid", 1252179574154954752L}});
        rec("ocdbd_bizpartneruser", "user", 7L, "orderchannel", channel, "enable", "1");
        warehouse = rec("ococic_warehouse", "number", "W1", "ownerchannelid", channel, "isdefault", "1", "enable", "1",
                "status", "C", "entryentity", new Object[][]{{"defaultlocation", false}, {"defaultlocation", true}});
        // Reads the saved warehouse back to get the ids of its entry rows, then saves one location
        // per row under the same id, so each location id equals the id of the warehouse entry row
        // it comes from.
        for (DynamicObject row : DataStore.find("ococic_warehouse", warehouse).getDynamicObjectCollection("entryentity")) {
            rec("ococic_location", "id", row.getPkValue(), "warehouseid", warehouse); // 库位：仓库的库位分录
        }
        lot = rec("ococic_lot", "number", "L9", "itemid", item, "enable", "1",
                "ococic_lotdate", new Object[][]{{"productdate", PRODUCED, "expiredate", EXPIRES}});
        bdWarehouse = rec("bd_warehouse", "number", "BW1", "createorg", org, "enable", "1", "status", "C");
        bdWarehouse2 = rec("bd_warehouse", "number", "BW2", "createorg", org, "enable", "1", "status", "C");
    }

    /**
     * Saves a channel of org with control mode B and function 1002, then an authorisation that
     * lists item for it; this relies on org and item already being set.
     */
    private long channel(String number) {
        long id = rec("ocdbd_channel", "number", number, "saleorg", org, "invcontrolmode", "B", "enable", "1",
                "status", "C", "channelfunctions", new Object[][]{{"fbasedataid", 1002L}});
        rec("ocdbd_channel_authorize", "saleorg", org, "orderchannel", id, "enable", "1", "marketability", true,
                "itementry", new Object[][]{{"item", item}});
        return id;
    }

    /** Ids a field's picker lists (the listeners' filters applied), null when it was cancelled. */
    public static List<Object> picker(FormView form, String key, int row) {
        // The event carries the listeners' filters; a cancelled event returns null, and otherwise
        // the rows of the shown list give the ids.
        BeforeF7SelectEvent e = FormHost.f7(form, key, row);
        return e.isCancel() ? null : ((ListView) FormHost.show(e.getFormShowParameter())).getListData().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
