/* Replaces the OCC base module's class kd.occ.ocbase.business.helper.changemodel.AmountHelper (a stand-in, not the
 * real module): amounts of a bill row from quantity, price, tax rate (%) and discount. */
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class AmountHelper {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Tax-inclusive: amountandtax = qty x priceAndTax - discount, amount = amountandtax / (1 + rate%); exclusive:
     * amount = qty x price - discount, tax = amount x rate%, amountandtax = amount + tax. discountType "A" rate %,
     * "B" per unit, other none. Keys amount, amountandtax, tax, discountamount; with an exchange rate also
     * curamount, curamountandtax (local currency, localAmtPrecision).
     */
    public static Map<String, Object> getAmount(BigDecimal qty, boolean isTax, BigDecimal price, BigDecimal priceAndTax,
            BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exchangeRate, int amtPrecision,
            int localAmtPrecision) {
        BigDecimal rate = nz(taxRate).divide(HUNDRED);
        BigDecimal gross = nz(qty).multiply(nz(isTax ? priceAndTax : price));
        BigDecimal discount = "A".equals(discountType) ? gross.multiply(nz(discountRate)).divide(HUNDRED)
                : "B".equals(discountType) ? nz(qty).multiply(nz(discountRate)) : BigDecimal.ZERO;
        BigDecimal amount;
        BigDecimal amountAndTax;
        if (isTax) {
            amountAndTax = round(gross.subtract(discount), amtPrecision);
            amount = amountAndTax.divide(BigDecimal.ONE.add(rate), amtPrecision, RoundingMode.HALF_UP);
        } else {
            amount = round(gross.subtract(discount), amtPrecision);
            amountAndTax = amount.add(round(amount.multiply(rate), amtPrecision));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("amount", amount);
        result.put("amountandtax", amountAndTax);
        result.put("tax", amountAndTax.subtract(amount));
        result.put("discountamount", round(discount, amtPrecision));
        if (exchangeRate != null) {
            result.put("curamount", round(amount.multiply(exchangeRate), localAmtPrecision));
            result.put("curamountandtax", round(amountAndTax.multiply(exchangeRate), localAmtPrecision));
        }
        return result;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static BigDecimal round(BigDecimal v, int precision) {
        return v.setScale(precision, RoundingMode.HALF_UP);
    }
}
