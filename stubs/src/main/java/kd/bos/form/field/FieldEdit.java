/* Stand-in for the Cosmic platform class kd.bos.form.field.FieldEdit (not the real platform): a field's editor;
 * keeps whether the field must be filled in. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class FieldEdit extends Control {
    private boolean mustInput;

    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
