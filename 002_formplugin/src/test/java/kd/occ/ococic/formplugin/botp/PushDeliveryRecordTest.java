/*
 * Checks the delivery record that confirmdelivery pushes when a channel out-bill shipped against a
 * sale order is audited. The tests cover its links back to the bill and the order, the header and
 * price data taken from the order, and its serial rows. setUp builds everything through the shared
 * fixture before each test; the tests read what that audit left behind and then try to unaudit the
 * out-bill.
 */
package kd.occ.ococic.formplugin.botp;

import static kd.occ.ococic.formplugin.wb.BotpFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import static java.util.Arrays.asList;

import java.math.BigDecimal;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Auditing an out-bill with an order channel runs confirmdelivery, which pushes a delivery record. */
class PushDeliveryRecordTest {
    private DynamicObject so;
    private long out;

    @BeforeEach
    void setUp() {
        init();
        so = saleOrder(2);
        out = shipToCustomer(so);
    }

    @Test
    void auditWithOrderChannelConfirmsDelivery() {
        assertEquals("C", load(OUT, out).getString("billstatus"));
        DynamicObject detail = record().getDynamicObjectCollection("deliverydetail").get(0);
        // Each delivery detail points back to the out-bill entry, and to the sale order as its
        // main bill.
        assertEquals(row(OUT, out, "billentry").getPkValue(), detail.getLong("srcbillentryid"));
        assertEquals(so.getPkValue(), detail.getLong("mainbillid"));
        assertEquals("ocbsoc_saleorder", detail.getString("mainbillentity"));
    }

    @Test
    void deliveryRecordTakesHeaderPricesWarehouseAndAmountsFromSaleOrder() {
        DynamicObject rec = record();
        assertEquals(customer, rec.getLong("customer_id"));
        assertEquals(org, rec.getLong("saleorgid_id"));
        assertEquals(channel, rec.getLong("owner_id"));
        assertEquals(currency, rec.getLong("settlecurrency_id"));
        assertTrue(rec.getBoolean("hastax"));
        assertEquals("A", rec.getString("pursalemodel"));
        DynamicObject detail = rec.getDynamicObjectCollection("deliverydetail").get(0);
        assertEquals(custWarehouse, detail.getLong("stockid_id"));
        // 22.60 is two units at the tax-inclusive price 11.3, and 20.00 is 22.60 with 13% tax
        // taken out (22.60 / 1.13); taxrate is compared with compareTo so that its scale does not
        // matter.
        assertEquals(new BigDecimal("11.3"), detail.getBigDecimal("taxprice"));
        assertEquals(0, BigDecimal.valueOf(13).compareTo(detail.getBigDecimal("taxrate")));
        assertEquals(new BigDecimal("22.60"), detail.getBigDecimal("amountandtax"));
        assertEquals(new BigDecimal("20.00"), detail.getBigDecimal("amount"));
        // Both serial numbers arrive in order and unsigned.
        assertEquals(asList("SN-1", false, "SN-2", false), detail.getDynamicObjectCollection("subentryentity").stream()
                .flatMap(sn -> Stream.of(sn.get("serialnumber"), sn.getBoolean("issign"))).collect(Collectors.toList()));
    }

    @Test
    void unauditRefusedOncePushedAndOnceSigned() {
        // The first unaudit is refused just because a delivery record exists.
        assertEquals("渠道出库单已下推发货记录，不允许反审核", errors(op("unaudit", OUT, out, null)));
        DynamicObject rec = record();
        // The record is set to status C and saved directly; with ignoreValidation set, the first
        // refusal is bypassed and the signed record gives the second message.
        rec.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{rec});
        OperateOption skip = OperateOption.create();
        skip.setVariableValue("ignoreValidation", "true");
        assertEquals("出库已签收，不允许反审核。", errors(op("unaudit", OUT, out, skip)));
        // Both refusals leave the out-bill audited and the sale order at status E.
        assertEquals("C", load(OUT, out).getString("billstatus"));
        assertEquals("E", load(SO, so.getPkValue()).getString("billstatus"));
    }
}
