// Stand-in for the host platform: what an interaction exception asks the client to show (a form, its parameters, a short message).
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {

    private String custShowFormId;
    private final Map<String, Object> custShowParameter = new HashMap<>();
    private String simpleMessage;

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
