/* Stand-in for the Cosmic platform class kd.bos.form.control.Control (not the real platform): a control of an open
 * stand-in view, by key; it knows the plug-ins listening to its clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormView;

public class Control {
    protected final String key;
    protected final FormView view;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(AbstractFormPlugin plugin) {
        clickListeners.add(plugin);
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }
}
