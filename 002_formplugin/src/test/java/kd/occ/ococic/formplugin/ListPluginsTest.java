/*
 * Opens list forms over records saved straight into the store and checks the rows each list
 * plug-in yields. The B2B lists keep only the login channel's records, account rows come in a
 * fixed order, and allot result lists sort their rows and link to their logs. setUp binds user 7
 * to channel 100, which is what the B2B lists filter on.
 */
package kd.occ.ococic.formplugin;

import static java.util.Arrays.asList;
import static kd.occ.ococic.opplugin.stockbill.StockBillFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;

/** The list plug-ins through the list view on stored records. */
class ListPluginsTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(7L);
        // Channels 100 and 200 are bare ids; the B2B lists compare them with the login user's
        // order channel.
        rec("ocdbd_bizpartneruser", "user", 7L, "orderchannel", 100L, "enable", "1");
    }

    /**
     * Reads one field from every row of the list, in list order.
     */
    private static List<Object> column(ListView list, String key) {
        return list.getListData().stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    @Test
    void b2bReportListShowsLoginChannelsReportsOnly() {
        rec("ococic_inventoryreport", "billno", "R1", "reportchannelid", 100L);
        rec("ococic_inventoryreport", "billno", "R2", "reportchannelid", 200L);
        // The B2B list drops R2 of channel 200, while the back-office list keeps both reports.
        assertEquals(asList("R1"), column(FormHost.openList("ococic_inventoryreport_b2b", null), "billno"));
        assertEquals(asList("R1", "R2"), column(FormHost.openList("ococic_inventoryreport", null), "billno"));
    }

    @Test
    void accountListNewestModifiedFirstThenNewestCreated() {
        rec("ococic_channelinvacc", "billno", "A", "modifytime", new Date(1000), "createtime", new Date(10));
        rec("ococic_channelinvacc", "billno", "B", "modifytime", new Date(3000), "createtime", new Date(10));
        rec("ococic_channelinvacc", "billno", "C", "modifytime", new Date(1000), "createtime", new Date(20));
        // Rows sort by modifytime descending, then by createtime descending: B (3000) leads, A and
        // C tie at 1000, and C's createtime 20 beats A's 10, which gives B, C, A.
        assertEquals(asList("B", "C", "A"), column(FormHost.openList("ococic_channelinvacc", null), "billno"));
    }

    @Test
    void b2bAccountListShowsLoginChannelsAccountsOnly() {
        rec("ococic_channelinvacc", "billno", "A", "channelid", 200L);
        rec("ococic_channelinvacc", "billno", "B", "channelid", 100L);
        assertEquals(asList("B"), column(FormHost.openList("ococic_channelinvacc_b2b", null), "billno"));
    }

    @Test
    void resultListSortedAndShowlogOpensSelectedResultsLogs() {
        long r1 = rec("ococic_allotresult", "resultqtykey", "k2");
        long r2 = rec("ococic_allotresult", "resultqtykey", "k1");
        rec("ococic_allotresultlog", "billno", "L1", "allotresultid", r1);
        rec("ococic_allotresultlog", "billno", "L2", "allotresultid", r2);
        rec("ococic_allotresultlog", "billno", "L3", "allotresultid", r1);
        ListView list = FormHost.openList("ococic_allotresult", null);
        // Rows sort ascending by resultqtykey, so k1 (r2) is row 0 and k2 (r1) is row 1.
        assertEquals(asList("k1", "k2"), column(list, "resultqtykey"));

        // Row 1 is result r1, so showlog must list only r1's logs, L1 and L3, and skip L2 of r2.
        list.getBillList().selectRows(1);
        list.invokeOperation("showlog");
        ListView logs = (ListView) FormHost.show(list.getShownForms().get(0));
        assertEquals("ococic_allotresultlog", logs.getFormShowParameter().getFormId());
        assertEquals(asList("L1", "L3"), column(logs, "billno"));
    }

    @Test
    void logLinkOpensItsResultReadOnly() {
        long r1 = rec("ococic_allotresult", "resultqtykey", "k1");
        rec("ococic_allotresultlog", "billno", "L1", "allotresultid", r1);
        ListView logs = FormHost.openList("ococic_allotresultlog", null);
        // Clicking the result link in log row 0 must show exactly one form: the result bill in
        // view status, as a modal, loaded with r1.
        FormHost.hyperLinkClick(logs, "allotresultid", 0);

        assertEquals(1, logs.getShownForms().size());
        BillShowParameter shown = (BillShowParameter) logs.getShownForms().get(0);
        assertEquals(asList("ococic_allotresult", OperationStatus.VIEW, ShowType.Modal),
                asList(shown.getFormId(), shown.getStatus(), shown.getOpenStyle().getShowType()));
        FormView result = FormHost.show(shown);
        assertEquals(r1, result.getModel().getDataEntity().getPkValue());
    }
}
