/*
 * Serializable carrier for the JSON entity property tree that FormUtil hands to the
 * field-selection page as its jsonTree parameter.
 */
package kd.mpscmm.msbd.reserve.common.colsAssist;

import java.io.Serializable;

/**
 * 字段选择页面参数
 */
public class SelectParams implements Serializable {

    private static final long serialVersionUID = 3418032649615276071L;

    /** 实体属性树（JSON） */
    private String jsonTree;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }
}
