/* Stand-in for the Cosmic platform enum kd.bos.form.MessageBoxResult (not the real platform). */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
