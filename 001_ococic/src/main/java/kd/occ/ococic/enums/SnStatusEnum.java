/*
 * Serial number status codes as kept in the snstatus field; getValue gives the stored text, for
 * example INSTOCK gives "2".
 */
package kd.occ.ococic.enums;

/**
 * 序列号状态（序列号主档 snstatus）
 */
public enum SnStatusEnum {

    /** 在途 */
    ONWAY("1"),
    /** 在库 */
    INSTOCK("2"),
    /** 渠道出库 */
    CHANNELOUTSTOCK("4"),
    /** 退货出库 */
    RETURNOUTSTOCK("5");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
