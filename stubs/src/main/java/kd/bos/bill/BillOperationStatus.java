/* Stand-in for the Cosmic platform enum kd.bos.bill.BillOperationStatus (not the real platform). */
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
