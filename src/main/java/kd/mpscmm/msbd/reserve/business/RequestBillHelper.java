package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 需求单据工具类
 */
public class RequestBillHelper {

    private static final String STD_REQUEST_BILL = "msmod_std_request_bill";

    private RequestBillHelper() {
    }

    /**
     * 按字段值构造实体对象（不保存）
     * <p>
     * 每个 Map 构造一个 formId 的对象，key 为属性标识、value 为属性值（基础资料可以只给内码）。
     * entryName 不为空时，Map 中 key 为 entryName 的值是分录的 Map 列表，
     * 每项构造一行分录；分录未给 seq 时按顺序从 1 编号。例如
     * {@code {"bill_no":"SO-1","bill_id":"100","bill_entry":[{"entry_id":101,"material":7,"base_qty":5}]}}。
     *
     * @param params    字段值列表
     * @param formId    实体标识
     * @param entryName 分录标识，可以为空
     * @return 实体对象列表，顺序与参数一致
     */
    public static List<DynamicObject> getDynamic4Map(Collection<Map<String, Object>> params, String formId, String entryName) {
        if (params == null || params.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> dataList = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            if (param == null) {
                continue;
            }
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(formId);
            for (Map.Entry<String, Object> field : param.entrySet()) {
                if (entryName != null && entryName.equals(field.getKey())) {
                    fillEntry(data.getDynamicObjectCollection(entryName), field.getValue());
                } else {
                    data.set(field.getKey(), field.getValue());
                }
            }
            dataList.add(data);
        }
        return dataList;
    }

    /**
     * 按分录 Map 构造分录行
     */
    @SuppressWarnings("unchecked")
    private static void fillEntry(DynamicObjectCollection entryCol, Object entryValue) {
        int seq = entryCol.size();
        for (Object row : (Collection<Object>) entryValue) {
            seq++;
            DynamicObject entry = entryCol.addNew();
            Map<String, Object> entryFields = (Map<String, Object>) row;
            for (Map.Entry<String, Object> field : entryFields.entrySet()) {
                entry.set(field.getKey(), field.getValue());
            }
            if (!entryFields.containsKey("seq")) {
                entry.set("seq", seq);
            }
        }
    }

    /**
     * 取需求单据对应的源单据内码
     * <p>
     * 标准需求单取 bill_id（数字文本，为空时返回 null）；其他需求单据取自身内码。
     * 与预留记录的 bill_id 一致，用于查询单据已有的预留记录。
     *
     * @param requestBill 需求单据
     * @return 源单据内码
     */
    public static Object getBillId(DynamicObject requestBill) {
        if (STD_REQUEST_BILL.equals(requestBill.getDynamicObjectType().getName())) {
            String billId = requestBill.getString("bill_id");
            if (StringUtils.isBlank(billId)) {
                return null;
            }
            // Same rule as ReserveContext.getRequestBillId: the text must be a number.
            return Long.valueOf(billId.trim());
        }
        return requestBill.getPkValue();
    }

    /**
     * 取标准需求单分录对应的源单据分录内码
     * <p>
     * 取 entry_id，为 0 时使用分录自身内码，与 ReserveContext.getEntryId 一致。
     *
     * @param stdRequestBill 标准需求单
     * @param entry          需求分录
     * @return 源单据分录内码
     */
    public static Object getEntryId(DynamicObject stdRequestBill, DynamicObject entry) {
        long billEntryId = entry.getLong("entry_id");
        return billEntryId == 0L ? entry.getPkValue() : billEntryId;
    }
}
