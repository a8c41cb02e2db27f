/*
 * Immutable result for one serial number record of an item: the item id, serial number and serial
 * record id are fixed in the constructor and exposed only through getters, with no setters.
 */
package kd.occ.ococic.pojo;

/**
 * 序列号主档结果：商品、序列号、序列号主档ID
 */
public class SnMainFileVO {

    private final Long itemID;
    private final String number;
    private final Long snMainFileID;

    public SnMainFileVO(Long itemID, String number, Long snMainFileID) {
        this.itemID = itemID;
        this.number = number;
        this.snMainFileID = snMainFileID;
    }

    public Long getItemID() {
        return itemID;
    }

    public String getNumber() {
        return number;
    }

    public Long getSnMainFileID() {
        return snMainFileID;
    }
}
