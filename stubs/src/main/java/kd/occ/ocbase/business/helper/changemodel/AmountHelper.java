/* Replaces the OCC base module's class kd.occ.ocbase.business.helper.changemodel.AmountHelper (a stand-in, not the
 * real module): amounts of a bill row from quantity, price and tax rate (%). */
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class AmountHelper {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Tax-inclusive: amountandtax = qty x priceAndTax, amount = amountandtax / (1 + rate%); exclusive:
     * amount = qty x price, amountandtax = amount + amount x rate%; each rounded half-up to amtPrecision. Keys amount
     * and amountandtax (the ones callers read). The only caller passes no discount type, so no discount applies; the
     * exchange rate and local precision feed no key it reads.
     */
    public static Map<String, Object> getAmount(BigDecimal qty, boolean isTax, BigDecimal price, BigDecimal priceAndTax,
            BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exchangeRate, int amtPrecision,
            int localAmtPrecision) {
        BigDecimal rate = nz(taxRate).divide(HUNDRED);
        BigDecimal gross = round(nz(qty).multiply(nz(isTax ? priceAndTax : price)), amtPrecision);
        BigDecimal amount = isTax ? gross.divide(BigDecimal.ONE.add(rate), amtPrecision, RoundingMode.HALF_UP) : gross;
        Map<String, Object> result = new HashMap<>();
        result.put("amount", amount);
        result.put("amountandtax", isTax ? gross : amount.add(round(amount.multiply(rate), amtPrecision)));
        return result;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static BigDecimal round(BigDecimal v, int precision) {
        return v.setScale(precision, RoundingMode.HALF_UP);
    }
}
