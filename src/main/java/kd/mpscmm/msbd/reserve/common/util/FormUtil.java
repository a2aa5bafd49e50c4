/*
 * Builds the show parameters for the field-selection form. It passes the entity property tree from
 * SelectParams as the jsonTree custom parameter, opens the form modally and attaches the caller's
 * close callback. The form is only prepared here, and the caller must show it.
 */
package kd.mpscmm.msbd.reserve.common.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;

/**
 * 表单助手
 */
public class FormUtil {

    private FormUtil() {
    }

    /**
     * 准备字段选择页面（模态打开），页面关闭时回调 callBack
     *
     * @param params   选择参数（实体属性树）
     * @param callBack 关闭回调
     * @return 页面显示参数
     */
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        // 字段选择页面，参数 jsonTree 为实体属性树
        showParameter.setFormId("msmod_cols_tree");
        showParameter.setCustomParam("jsonTree", params.getJsonTree());
        // Modal display keeps the calling form blocked until the selection page closes and the
        // callback runs.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(callBack);
        return showParameter;
    }
}
