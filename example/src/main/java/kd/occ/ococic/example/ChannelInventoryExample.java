/*
 * Seeds an in-memory set of linked master records, then runs save, submit and audit on a channel
 * in-bill for two serial numbers and on a channel out-bill for one of them. After each bill it
 * prints every operation result, the channel inventory account rows and the serial number records.
 * Finally it opens a new in-bill form, adds an entry row, sets the item and prints the unit,
 * warehouse, stock status and stock type that the row then holds. The generated ids live in static
 * fields that main and bill() read, so createBaseData must run before any bill is built.
 */
package kd.occ.ococic.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;

/**
 * 示例：做宿主的那一部分（上下文、少量基础资料），经宿主运行渠道入库单与渠道出库单的操作插件，打印各操作结果与渠道库存账户；
 * 再打开渠道入库单编辑界面新建单据、选商品，打印界面插件带出的计量单位与仓库
 */
public class ChannelInventoryExample {

    /** 渠道入库单元数据中的默认单据类型（预置） */
    private static final long IN_BILL_TYPE = 1101L;
    /** 渠道出库单元数据中的默认单据类型（预置） */
    private static final long OUT_BILL_TYPE = 1201L;
    /**
     * Ids of seeded records shared by every method here; each stays 0 until createBaseData assigns
     * it.
     */
    private static long org, channel, unit, item, warehouse, stockStatus, stockType, currency;

    public static void main(String[] args) {
        // The user id must be set before createBaseData, because that method reads it for the
        // partner user and channel user records.
        RequestContext.get().setCurrUserId(1001L);
        createBaseData();
        // The org id is only known once the org record is saved, so the context org is set after
        // seeding.
        RequestContext.get().setOrgId(org);

        System.out.println("== 渠道入库单：批号 L1，序列号 SN-001、SN-002 ==");
        // The quantity 2 matches the two serial numbers, so the serial count set in bill() (array
        // length 2) equals the entry quantity.
        DynamicObject inBill = bill("ococic_channelinbill", 2, "SN-001", "SN-002");
        // The three operations run in this order on the same object, and a failed step does not
        // stop the loop, so later steps still run and print their own result.
        for (String op : new String[]{"save", "submit", "audit"}) {
            print(op, OperationServiceHelper.executeOperate(op, "ococic_channelinbill", new Object[]{inBill}, OperateOption.create()));
        }
        printAccount();

        System.out.println("== 渠道出库单：序列号 SN-001 ==");
        // One unit leaves, carrying SN-001, which was one of the two serials received above.
        DynamicObject outBill = bill("ococic_channeloutbill", 1, "SN-001");
        for (String op : new String[]{"save", "submit", "audit"}) {
            print(op, OperationServiceHelper.executeOperate(op, "ococic_channeloutbill", new Object[]{outBill}, OperateOption.create()));
        }
        printAccount();

        System.out.println("== 渠道入库单编辑界面：新建单据，新增分录，选商品 ITEM01 ==");
        FormView view = FormHost.openBill("ococic_channelinbill", null);
        view.invokeOperation("newentry");
        // Row index 0 is the row that newentry just added.
        view.getModel().setValue("itemid", item, 0);
        DynamicObject row = view.getModel().getEntryRowEntity("billentry", 0);
        // Dotted keys read fields of the referenced basedata records instead of their ids.
        System.out.println("入库渠道 " + view.getModel().getDataEntity().getString("inchannelid.number") + " 计量单位 "
                + row.getString("unitid.number") + " 仓库 " + row.getString("warehouse.number") + " 库存状态 "
                + row.getString("stockstatus.name") + " 库存类型 " + row.getString("stocktype.name"));
    }

    /**
     * Records are saved in dependency order: currency and channel type before the channel, unit
     * before material and item, and warehouse before location, so that each reference id already
     * exists.
     */
    private static void createBaseData() {
        org = save("bos_org", "number", "ORG01", "name", "华南销售公司", "fisinventory", true);
        currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        long channelType = save("ocdbd_channel_type", "typeid", "A", "isinsideorg", false);
        long storage = save("ocdbd_channel_function", "number", "003");
        channel = save("ocdbd_channel", "number", "CH01", "name", "广州渠道", "saleorg", org, "currency", currency,
                "channeltype", channelType, "isinnerorg", false, "invcontrolmode", "A", "enable", "1", "status", "C");
        // The save helper takes only header key/value pairs, so the channel function entry row is
        // added to the reloaded channel and saved a second time.
        DynamicObject channelObj = BusinessDataServiceHelper.loadSingle(channel, "ocdbd_channel");
        channelObj.getDynamicObjectCollection("channelfunctions").addNew().set("fbasedataid", storage);
        SaveServiceHelper.save(new DynamicObject[]{channelObj});
        long innerChannel = save("ocdbd_channel", "number", "CH00", "name", "华南销售公司内部渠道", "saleorg", org,
                "isinnerorg", true, "enable", "1", "status", "C");
        unit = save("bd_measureunits", "number", "PCS", "name", "个");
        long material = save("bd_material", "number", "M01", "name", "手机", "baseunit", unit);
        item = save("ocdbd_iteminfo", "number", "ITEM01", "name", "手机", "material", material, "baseunit", unit,
                "stockunit", unit, "serialunit", unit, "enableserial", true, "enablelot", true, "enable", "1", "status", "C");
        warehouse = save("ococic_warehouse", "number", "W01", "name", "广州仓", "ownerchannelid", channel,
                "isdefault", "1", "enable", "1", "status", "C");
        stockStatus = save("ococic_stockstatus", "name", "可用", "enable", "1", "ispreset", "1");
        stockType = save("ococic_stocktype", "name", "普通", "enable", "1", "ispreset", "1");
        save("ococic_location", "number", "L01", "warehouseid", warehouse, "isdefault", true, "enable", "1");
        // Bill type ids are fixed (1101, 1201) instead of generated, so that bill() can name them;
        // each parameter record ties direction "1" to one type.
        save("bos_billtype", "id", IN_BILL_TYPE, "number", "ococic_in_sys001");
        save("ococic_inbill_parm", "billtypeid", IN_BILL_TYPE, "indirection", "1");
        save("bos_billtype", "id", OUT_BILL_TYPE, "number", "ococic_out_sys001");
        save("ococic_outbill_parm", "billtypeid", OUT_BILL_TYPE, "outdirection", "1");
        // The user set in main, 1001, is the user for both the partner user and the channel user
        // records.
        long user = RequestContext.get().getCurrUserId();
        save("ocdbd_bizpartneruser", "user", user, "orderchannel", channel, "enable", "1");
        // 渠道用户：当前用户可处理 CH01；CH01 从内部渠道进货，可销商品 ITEM01
        DynamicObject channelUser = BusinessDataServiceHelper.newDynamicObject("ocdbd_cuser");
        set(channelUser, "user", user, "enable", "1");
        set(channelUser.getDynamicObjectCollection("entryentity").addNew(), "channel", channel, "enable", "1");
        // The authorisation lets the inner channel sell to CH01 under the org, limited to ITEM01
        // through its item entry.
        DynamicObject authorize = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel_authorize");
        set(authorize, "saleorg", org, "salechannel", innerChannel, "orderchannel", channel, "enable", "1", "marketability", true);
        authorize.getDynamicObjectCollection("itementry").addNew().set("item", item);
        // The channel user and the authorisation are saved in one call.
        SaveServiceHelper.save(new DynamicObject[]{channelUser, authorize});
    }

    /** 一张单据、一行分录：商品 ITEM01，批号 L1，给定数量与序列号 */
    private static DynamicObject bill(String entity, int qty, String... serialNumbers) {
        // The entity name picks between in-bill and out-bill field keys; any other entity is
        // treated as an out-bill.
        boolean in = "ococic_channelinbill".equals(entity);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, "billno", (in ? "IN" : "OUT") + "-0001", "billtypeid", in ? IN_BILL_TYPE : OUT_BILL_TYPE, "org", org);
        if (in) {
            set(bill, "inchannelid", channel, "saleorg", org, "inway", "1", "intype", "1", "instocktime", new Date(),
                    "settlecurrencyid", currency);
        } else {
            set(bill, "outchannelid", channel, "outdirection", "1", "outdate", new Date(), "currencyid", currency);
        }
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        // Quantity and base quantity share one value because unit and base unit are both PCS. The
        // two bill kinds use different keys for the same fields, for example warehouse versus
        // stockid and qty versus quantity.
        BigDecimal quantity = BigDecimal.valueOf(qty);
        set(entry, "itemid", item, "lotnumber", "L1", "unitid", unit, "baseunitid", unit, "ownertype", "ocdbd_channel",
                "ownerid", channel, "keepertype", "ocdbd_channel", "keeperid", channel);
        set(entry, in ? "warehouse" : "stockid", warehouse, in ? "stockstatus" : "stockstatusid", stockStatus,
                in ? "stocktype" : "stocktypeid", stockType, in ? "qty" : "quantity", quantity,
                in ? "baseqty" : "basequantity", quantity, in ? "serialqty" : "snquantity", BigDecimal.valueOf(serialNumbers.length));
        // One serial sub-row is added per serial number, on the sub-entry whose key depends on the
        // bill kind.
        for (String sn : serialNumbers) {
            entry.getDynamicObjectCollection(in ? "subentryentity" : "chnloutbill_sn").addNew().set("serialnumber", sn);
        }
        return bill;
    }

    /**
     * Builds a record from alternating key/value pairs, saves it and returns the id the record
     * carries after the save.
     */
    private static long save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, keyValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    private static void set(DynamicObject obj, Object... keyValues) {
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    private static void print(String op, OperationResult result) {
        // All error and validation messages are joined with "; ". The result's own message is
        // appended right after, with no separator, only when it is not null.
        String infos = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("; "));
        // A success prints the saved primary keys, and a failure prints the collected messages.
        System.out.println(op + ": " + (result.isSuccess() ? "成功 " + result.getSuccessPkIds() : "失败 " + infos
                + (result.getMessage() == null ? "" : result.getMessage())));
    }

    private static void printAccount() {
        System.out.println("渠道库存账户:");
        // A null filter returns every account row, across all items, lots and warehouses.
        for (DynamicObject row : QueryServiceHelper.query("ococic_channelinvacc",
                "itemid.number as item, lotnum, channelstockid.number as warehouse, baseqty", null)) {
            // Trailing zeros are stripped and plain notation is forced, so 2.0000 prints as 2 and
            // 10.00 prints as 10 instead of 1E+1.
            System.out.println("  商品 " + row.getString("item") + " 批号 " + row.getString("lotnum") + " 仓库 "
                    + row.getString("warehouse") + " 基本数量 " + row.getBigDecimal("baseqty").stripTrailingZeros().toPlainString());
        }
        System.out.println("序列号:");
        // Lists every serial record with its status, so the change to SN-001 after the out-bill
        // shows beside SN-002.
        for (DynamicObject row : QueryServiceHelper.query("ococic_snmainfile", "number, snstatus", null)) {
            System.out.println("  " + row.getString("number") + " 状态 " + row.getString("snstatus"));
        }
    }
}
