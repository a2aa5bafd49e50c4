/*
 * Holds one stored reservation entry (its bill and entry ids, its base, main and secondary
 * reserved quantities, and a parameter map) and decides whether a RecordData row belongs to it.
 * isMatch first requires every match key to agree between this model's params and the record's
 * params. It then checks entry ids, and finally consults a map from entry id to downstream entry
 * ids.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;

/**
 * 分录存储模型
 */
public class RecordBillEntryModel {
    //单据id
    private long billId;
    //分录id
    private long entryId;
    //预留基础数量
    private BigDecimal baseQty;
    //预留主数量
    private BigDecimal qty;
    //预留副数量
    private BigDecimal qty2nd;
    //预留参数
    private Map<String,Object> params;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public Map<String,Object> getParams(){
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * 判断两个分录是否匹配
     * @return true 匹配  false 不匹配
     */
    public boolean isMatch(Collection<String> matchKeys, long entryId, RecordData recordData, Map<Object,List<Object>> bOTPEntryIdMap,
                           Map<String, IDataEntityProperty> invFieldMap) {
        Map<String, Object> recordParams = recordData.getParams();
        for (String matchKey : matchKeys) {
            // Values on this side come from this model's params; an empty matchKeys collection
            // skips straight to the id checks.
            Object obj = this.params.get(matchKey);
            Object val = recordParams.get(matchKey);
            //如果值类型为日期时。本方数据为null时。对方也应该为null
            if(invFieldMap.get(matchKey) instanceof DateProp){
                if(obj == null){
                    if(val != null){
                        return false;
                    }
                }else if(!obj.equals(val)) {
                    return false;
                }
                //如果不是日期，本方为null, 或者值不一致时。直接判不相同
            }else if(obj == null || !obj.equals(val)) {
                return false;
            }
        }
        // This compares the entryId parameter, not this model's own field, with the record's entry
        // id.
        if(entryId == recordData.getEntryId()){
            return true;
        }
        if(Long.valueOf(billId).equals(recordData.getEntryId())){
            return true;
        }
        //  本方存储的数据，通过entryId获取到对应的下游单据分录id。通过下游单据分录id判断该对方数据是否属于该分录。
        if(bOTPEntryIdMap.size() != 0){
            return bOTPEntryIdMap.get(entryId).contains(recordData.getEntryId());
        }
        return true;
    }
}
