/* Stand-in for the Cosmic platform class kd.bos.form.operate.AbstractOperate (not the real platform): the form
 * operation being run, the source of BeforeDoOperationEventArgs. */
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
