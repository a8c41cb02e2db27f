/* Stand-in for the Cosmic platform interface kd.bos.form.control.events.RowClickEventListener (not the real platform). */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
