/*
 * Immutable result for one lot record of an item: the item id, lot number and lot id are fixed in
 * the constructor and only read afterwards through getters.
 */
package kd.occ.ococic.pojo;

/**
 * 批号主档结果：商品、批号、批号ID
 */
public class LotVO {

    private final Long itemID;
    private final String number;
    private final Long lotID;

    public LotVO(Long itemID, String number, Long lotID) {
        this.itemID = itemID;
        this.number = number;
        this.lotID = lotID;
    }

    public Long getItemID() {
        return itemID;
    }

    public String getNumber() {
        return number;
    }

    public Long getLotID() {
        return lotID;
    }
}
