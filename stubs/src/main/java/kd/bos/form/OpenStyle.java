/* Stand-in for the Cosmic platform class kd.bos.form.OpenStyle (not the real platform): how a form is shown. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
