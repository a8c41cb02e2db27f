/* Stand-in for the Cosmic platform class kd.bos.form.field.events.BeforeF7SelectEvent (not the real platform): a
 * picker is about to open for a field (at a row); listeners add filters to its list show parameter or cancel. */
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
