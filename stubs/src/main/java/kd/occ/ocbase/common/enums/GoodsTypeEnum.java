/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.GoodsTypeEnum (a stand-in, not the real module).
 * Preset item types by id (ocdbd_iteminfo.itemtypeid): COMBINEGOODS 组合商品 is the preset record with id 1001. */
package kd.occ.ocbase.common.enums;

public enum GoodsTypeEnum {
    COMBINEGOODS("1001");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
