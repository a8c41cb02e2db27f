/* Stand-in for the Cosmic platform class kd.bos.form.events.HyperLinkClickEvent (not the real platform). */
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private final String fieldName;

    public HyperLinkClickEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
