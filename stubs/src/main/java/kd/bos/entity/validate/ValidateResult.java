/* Stand-in for the Cosmic platform class kd.bos.entity.validate.ValidateResult (not the real platform). */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errors.add(errorInfo);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
