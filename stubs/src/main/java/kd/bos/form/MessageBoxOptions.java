/* Stand-in for the Cosmic platform enum kd.bos.form.MessageBoxOptions (not the real platform). */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
