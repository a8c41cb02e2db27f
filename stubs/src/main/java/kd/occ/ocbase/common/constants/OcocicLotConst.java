/* Replaces the OCC base module's class kd.occ.ocbase.common.constants.OcocicLotConst (a stand-in, not the real
 * module): field paths of ococic_lot (entry ococic_lotdate). */
package kd.occ.ocbase.common.constants;

public class OcocicLotConst {
    public static final String EF_lotdate_productdate = "ococic_lotdate.productdate";
    public static final String EF_lotdate_expiredate = "ococic_lotdate.expiredate";
}
