/* Stand-in for the Cosmic platform interface kd.bos.list.IListView (not the real platform). */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    Object getFocusRowPkId();
}
