/* Stand-in for the Cosmic platform enum kd.bos.form.ShowType (not the real platform). */
package kd.bos.form;

public enum ShowType {
    Modal
}
