package kd.mpscmm.msbd.reserve.business.record;

/**
 * 预留释放模型（msmod_releasebill）单据体的字段常量
 */
public class MsmodReleasebillEntryConst {

    /** 预留释放模型的单据体标识 */
    private static final String ENTRY = "entryentity";

    private MsmodReleasebillEntryConst() {
    }

    /**
     * 取单据体字段在释放映射中的标识，例如 baseqty 为 entryentity.baseqty
     *
     * @param field 单据体字段
     * @return 带单据体前缀的字段标识
     */
    public static String getEntryField(String field) {
        return ENTRY + '.' + field;
    }
}
