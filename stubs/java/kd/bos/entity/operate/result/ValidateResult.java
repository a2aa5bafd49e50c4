// Stand-in for the host platform: the messages one validator added.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResult {

    private final String validatorKey;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** True when a message of level Error or FatalError was added. */
    public boolean isSuccess() {
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getLevel() != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }
}
