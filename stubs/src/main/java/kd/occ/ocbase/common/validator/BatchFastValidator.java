/* Replaces the OCC base module's class kd.occ.ocbase.common.validator.BatchFastValidator (a stand-in, not the real
 * module): validate() hands all bills to save, submit or audit by the operation key; those do nothing here. */
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class BatchFastValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = getOperateKey();
        if ("save".equals(key)) {
            save(getDataEntities());
        } else if ("submit".equals(key)) {
            submit(getDataEntities());
        } else if ("audit".equals(key)) {
            audit(getDataEntities());
        }
    }

    public void save(ExtendedDataEntity[] datas) {
    }

    public void submit(ExtendedDataEntity[] datas) {
    }

    public void audit(ExtendedDataEntity[] datas) {
    }
}
