/* Replaces the OCC base module's class kd.occ.ocbase.common.pagemodel.ococic.OcocicInventoryreport (a stand-in, not
 * the real module). BILLTYPE_DEFALUT: the preset bos_billtype of ococic_inventoryreport, id 1003. */
package kd.occ.ocbase.common.pagemodel.ococic;

public class OcocicInventoryreport {
    public static final Long BILLTYPE_DEFALUT = 1003L;
}
