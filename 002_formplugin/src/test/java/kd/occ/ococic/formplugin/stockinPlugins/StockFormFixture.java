package kd.occ.ococic.formplugin.stockinPlugins;

import static kd.occ.ococic.opplugin.stockbill.StockBillFixture.rec;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;

/** Base data of the channel in/out-bill forms: user 7 may handle the external channel CH (sale org ORG, whose inner
 * channel is INNER); CH buys from INNER and sells to the customer channel OC the serial item A (counted in boxes of
 * 10 pcs), not item B; CH has warehouse W1 with default location L1; stock status 可用, type 普通; the forms' default
 * bill types (preset ids 1101, 1201) with their parameters. */
public class StockFormFixture {
    /**
     * Entity numbers of the in-bill and out-bill forms that the tests open.
     */
    public static final String IN = "ococic_channelinbill", OUT = "ococic_channeloutbill";
    public static long org, cny, ch, oc, inner, pcs, box, tenth, material, item, other, wh, loc, status, type;

    public static void init() {
        // Clears the store first so records left by an earlier test cannot turn up in pickers or
        // lookups.
        DataStore.clear();
        // User 7 must match the ocdbd_cuser record below; the forms only offer channels this user
        // may handle.
        RequestContext.get().setCurrUserId(7L);
        org = rec("bos_org", "number", "ORG");
        cny = rec("bd_currency", "number", "CNY");
        long channelType = rec("ocdbd_channel_type", "typeid", "A", "isinsideorg", false);
        long storage = rec("ocdbd_channel_function", "number", "003");
        ch = rec("ocdbd_channel", "number", "CH", "saleorg", org, "currency", cny, "channeltype", channelType,
                "isinnerorg", false, "status", "C", "enable", "1", "invcontrolmode", "A", "channelfunctions", new Object[][]{{"fbasedataid", storage}});
        oc = rec("ocdbd_channel", "number", "OC", "saleorg", org, "currency", cny, "channeltype", channelType, "status", "C");
        inner = rec("ocdbd_channel", "number", "INNER", "saleorg", org, "isinnerorg", true, "status", "C", "enable", "1");
        rec("ocdbd_cuser", "user", 7L, "enable", "1", "entryentity", new Object[][]{{"channel", ch, "enable", "1"}});
        pcs = rec("bd_measureunits", "number", "pcs");
        box = rec("bd_measureunits", "number", "box");
        tenth = rec("bd_measureunits", "number", "tenth");
        material = rec("bd_material", "number", "M", "baseunit", pcs);
        // Box to pcs is 10/1 and tenth to pcs is 1/10, so 5 boxes come to 50 pcs and 1 pc to 10
        // tenths.
        rec("bd_multimeasureunit", "materialid", material, "measureunitid", box, "desmuid", pcs, "numerator", 10, "denominator", 1, "converttype", "1");
        rec("bd_multimeasureunit", "materialid", material, "measureunitid", tenth, "desmuid", pcs, "numerator", 1, "denominator", 10, "converttype", "1");
        // Item A must exist before authorize runs, because authorize lists the static item. Item B
        // is never authorized, so the forms reject it as not saleable.
        item = item("A", true);
        other = item("B", false);
        authorize(inner, ch);
        authorize(ch, oc);
        // W1 is CH's default warehouse with locations enabled, and L1 is its default location; new
        // rows default to them.
        wh = rec("ococic_warehouse", "number", "W1", "ownerchannelid", ch, "isdefault", "1", "status", "C", "enable", "1",
                "enablelocation", true, "isdelivery", true, "isreturn", true);
        loc = rec("ococic_location", "number", "L1", "warehouseid", wh, "isdefault", true, "enable", "1");
        status = rec("ococic_stockstatus", "name", "可用", "enable", "1", "ispreset", "1");
        type = rec("ococic_stocktype", "name", "普通", "enable", "1", "ispreset", "1");
        // These preset ids are the forms' default bill types. Both parameters set direction "1",
        // which the tests expect as the default inway and outdirection.
        rec("bos_billtype", "id", 1101L, "number", "ococic_in_sys001");
        rec("ococic_inbill_parm", "billtypeid", 1101L, "indirection", "1");
        rec("bos_billtype", "id", 1201L, "number", "ococic_out_sys001");
        rec("ococic_outbill_parm", "billtypeid", 1201L, "outdirection", "1");
    }

    private static long item(String number, boolean serial) {
        // Every unit but the base unit is box, so a row's quantity in boxes is multiplied by 10 to
        // give the base quantity.
        return rec("ocdbd_iteminfo", "number", number, "material", material, "baseunit", pcs, "stockunit", box, "assistunit", box,
                "serialunit", box, "enableserial", serial, "enable", "1", "status", "C", "itemtypeid", 1L);
    }

    private static void authorize(long saleChannel, long orderChannel) {
        rec("ocdbd_channel_authorize", "saleorg", org, "salechannel", saleChannel, "orderchannel", orderChannel,
                "enable", "1", "marketability", true, "itementry", new Object[][]{{"item", item}});
    }

    /** A serial-number master of item A in CH's W1/L1 (可用, 普通), owned and kept by CH. */
    public static long sn(String number, String snStatus) {
        // Only snStatus varies; the other fields match the defaults of a new row of item A, so the
        // serial pickers can list the master.
        return rec("ococic_snmainfile", "number", number, "itemid", item, "snstatus", snStatus, "lockstatus", "0", "channelid", ch,
                "channelstockid", wh, "channellocationid", loc, "channelstockstatusid", status, "channelstocktypeid", type,
                "ownertype", "ocdbd_channel", "ownerid", ch, "keepertype", "ocdbd_channel", "keeperid", ch);
    }

    /** The ids the picker of the field at the row lists (after its beforeF7Select). */
    public static List<Object> picker(FormView v, String key, int row) {
        FormHost.f7(v, key, row);
        return shown(v);
    }

    /** The ids the list the form showed last lists. */
    public static List<Object> shown(FormView v) {
        // Reads the last form shown; it throws if the view has shown no form yet.
        ListView list = (ListView) FormHost.show(v.getShownForms().get(v.getShownForms().size() - 1));
        return list.getListData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** The ids held by these basedata fields of the record. */
    public static List<Object> ids(DynamicObject o, String... keys) {
        // Basedata fields are read through their key plus "_id".
        return Stream.of(keys).map(k -> o.get(k + "_id")).collect(Collectors.toList());
    }

    /** These decimal values of the record, plain, joined by spaces. */
    public static String qtys(DynamicObject o, String... keys) {
        // stripTrailingZeros and toPlainString turn 50.0000 into "50" rather than "50.0000" or
        // "5E+1", so the expected strings stay scale-free.
        return Stream.of(keys).map(k -> o.getBigDecimal(k).stripTrailingZeros().toPlainString()).collect(Collectors.joining(" "));
    }
}
