/* Stand-in for the Cosmic platform enum kd.bos.bill.OperationStatus (not the real platform). */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
