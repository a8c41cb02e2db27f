/* Stand-in for the Cosmic platform enum kd.bos.form.ConfirmTypes (not the real platform). */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
