// Stand-in for the host platform: the validators' results of one operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    /** Every message of every validator, in order. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public boolean isSuccess() {
        for (ValidateResult r : validateErrors) {
            if (!r.isSuccess()) {
                return false;
            }
        }
        return true;
    }
}
