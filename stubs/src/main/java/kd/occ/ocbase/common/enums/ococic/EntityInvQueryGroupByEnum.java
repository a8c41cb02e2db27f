/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.ococic.EntityInvQueryGroupByEnum (a stand-in, not
 * the real module). How physical inventory is grouped: ISWAIUB = by item, stock org, warehouse, auxiliary property,
 * inventory type, unit and base unit. */
package kd.occ.ocbase.common.enums.ococic;

public enum EntityInvQueryGroupByEnum {
    ISWAIUB
}
