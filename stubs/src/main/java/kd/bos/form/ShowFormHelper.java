/* Stand-in for the Cosmic platform class kd.bos.form.ShowFormHelper (not the real platform): builds the show
 * parameter of an entity's list (as a picker when isMultiSelect/f7ListType say so). */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7ListType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7ListType, boolean isShowUsed) {
        return createShowListForm(formId, isMultiSelect, f7ListType);
    }
}
