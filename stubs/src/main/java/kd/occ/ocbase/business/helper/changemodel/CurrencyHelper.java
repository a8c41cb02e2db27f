/* Replaces the OCC base module's class kd.occ.ocbase.business.helper.changemodel.CurrencyHelper (a stand-in, not the
 * real module). An org's accounting system is its bd_accountingsys_base record (org, basecurrency -> bd_currency,
 * exratetable -> bd_exratetable); rates are bd_exrate_tree records (exratetable, orgcur, cur, excval, effectdate):
 * 1 orgcur = excval cur from effectdate on. */
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CurrencyHelper {

    /** The org's base currency (bd_currency), null if it has no accounting system. */
    public static DynamicObject getCurrency(Long orgId) {
        return accountingSys(orgId, "basecurrency");
    }

    /** The org's exchange-rate table (bd_exratetable), null if it has no accounting system. */
    public static DynamicObject getExRateTable(Long orgId) {
        return accountingSys(orgId, "exratetable");
    }

    /** Rate from one currency to another in force on the date: 1 for the same currency, null when none. */
    public static BigDecimal getExChangeRate(Long fromCurId, Long toCurId, Long exRateTableId, Date date) {
        if (fromCurId != null && fromCurId.equals(toCurId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", fromCurId)
                .and("cur", "=", toCurId).and("effectdate", "<=", date);
        DynamicObject row = QueryServiceHelper.query("bd_exrate_tree", "excval", filter.toArray(), "effectdate desc").stream()
                .findFirst().orElse(null);
        return row == null ? null : row.getBigDecimal("excval");
    }

    private static DynamicObject accountingSys(Long orgId, String key) {
        DynamicObject[] found = BusinessDataServiceHelper.load("bd_accountingsys_base", key,
                new QFilter("org", "=", orgId).toArray());
        return found.length == 0 ? null : found[0].getDynamicObject(key);
    }
}
