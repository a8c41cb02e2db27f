/* Stand-in for the Cosmic platform interface kd.bos.form.field.events.BeforeF7SelectListener (not the real platform). */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
