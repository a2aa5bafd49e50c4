/*
 * Chooses the reservation scheme for a demand bill and reads rules from a scheme.
 * getUsableSchemeForReqBill loads the cached, enabled, auto-reserving schemes for the bill's type,
 * narrowed by the aggregate setting, and passes them to getScheme. getScheme drops schemes whose
 * organization scope excludes the bill's main organization and returns the first remaining one
 * whose filter formula the bill satisfies. For scopes that include sub-organizations, the check
 * compares long numbers that getOrgLotNumMap fetches once per getScheme call.
 * sortCollectionByField and getFirstRule are separate helpers for ordering entries and for
 * reaching a scheme's first inventory rule.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

/**
 * 预留助手类
 *
 */
public class SchemeHelper {

	/**
	 * 根据预留单据DynamicObject获取对应的预留方案，dataEntity为需求单据
	 * 
	 * @param bill-需求单据【BOS】
	 * @return DynamicObject-满足条件的第一个预留方案【BOS】
	 */
	public static DynamicObject getUsableSchemeForReqBill(DynamicObject bill) {
		MainEntityType billType = (MainEntityType)bill.getDataEntityType();
		String billName = billType.getName();
		// 获取所有可用预留方案，再按业务单元和过滤条件筛选
		Map<Object, DynamicObject> schemeMap = getAllSchemeByBillType(billName);
		return getScheme(schemeMap, bill);
	}

	/**
	 * 获取所有的可用预留方案
	 * 
	 * @param billName 单据名称标识
	 * @return Map<Object, DynamicObject>
	 */
	public static Map<Object, DynamicObject> getAllSchemeByBillType(String billName) {
		// 未自动预留的不需要
		QFilter fs = new QFilter("require_bill", "=", billName);
		fs = fs.and(new QFilter("status", "=", "A"));
		fs = fs.and(new QFilter("autoreserve", "=", Boolean.TRUE));

		// With aggregation on, only aggregate schemes are kept unless compatibleDetail is set, in
		// which case both kinds pass. With aggregation off, aggregate schemes are excluded.
		Map<String, Object> aggCfg = ReserveAggregateHelper.getAggregateConfig();
		if ((Boolean)aggCfg.get("isAggregate")) {
			if (!(Boolean)aggCfg.get("compatibleDetail")) {
				fs = fs.and(new QFilter("aggregate", "=", Boolean.TRUE));
			}
		} else {
			fs = fs.and(new QFilter("aggregate", "!=", Boolean.TRUE));
		}

		return BusinessDataServiceHelper.loadFromCache("msmod_reserve_scheme", fs.toArray());
	}

	/**
	 * 从预留方案中获取需求单据满足条件的第一个预留方案
	 * 
	 * @param schemeMap 可用的预留方案
	 * @param requestBill 需求单据
	 * @return
	 */
	public static DynamicObject getScheme(Map<Object, DynamicObject> schemeMap, DynamicObject requestBill) {
		MainEntityType billType = (MainEntityType)requestBill.getDataEntityType();
		String mainOrg = billType.getMainOrg();
		DynamicObject org = null;
		if (mainOrg != null) {
			org = requestBill.getDynamicObject(mainOrg);
		}
		// Long numbers are fetched once here and reused for every scheme in the loop below.
		Map<Long, String> orgLotNum = getOrgLotNumMap(org, schemeMap.values());//选择包含子组织时，需要支持
		Iterator<DynamicObject> it = schemeMap.values().iterator();
		while (it.hasNext()) {
			DynamicObject scheme = it.next();
			// 业务单元过滤，如果有权限，则需要判断是否在应用范围内
			if (org != null && !checkApplyorg(scheme, (Long)org.getPkValue(), orgLotNum)) {
				// Removing through the iterator edits the caller's map, so schemes out of the
				// organization's scope are gone from schemeMap after this call.
				it.remove();
				continue;
			}
			// excel公式解析过滤条件是否满足
			String schemeFilterStr = scheme.getString("req_filter_value");
			// Schemes are tried in the map's iteration order, and the first whose req_filter_value
			// formula holds is returned. null means that no scheme passed.
			if (FilterParser.execExcelFormula(schemeFilterStr, requestBill)) {
				return scheme;
			}
		}
		return null;
	}

	/**
	 * 获取业务单元长编码
	 * 
	 * @param org 业务单元
	 * @return 长编码
	 */
	public static Map<Long, String> getOrgLotNumMap(DynamicObject org, Collection<DynamicObject> values) {
		Map<Long, String> orgLongNumMap = new HashMap<>(16);
		if (org == null) {
			return orgLongNumMap;
		}
		Set<Long> orgIds = new HashSet<>(16);
		// 收集包含其子组织的其他业务单元
		for (DynamicObject scheme : values) {
			DynamicObjectCollection orgentrys = scheme.getDynamicObjectCollection("orgentry");
			// Only entries flagged to include sub-organizations need long numbers; exact id
			// matches in checkApplyorg do not use them.
			if (orgentrys.isEmpty()) {
				continue;
			}
			for (DynamicObject orgentry : orgentrys) {
				boolean isInclude = orgentry.getBoolean("isincludesuborg");
				if (isInclude) {
					DynamicObject entryOrg = orgentry.getDynamicObject("orgid");
					if (entryOrg == null || entryOrg.getPkValue() == null) {
						continue;
					}
					orgIds.add((Long)entryOrg.getPkValue());
				}
			}
		}
		// When no entry includes sub-organizations, the structure query is skipped and an empty
		// map is returned.
		if (orgIds.isEmpty()) {
			return orgLongNumMap;
		}
		// The bill's own organization is added so that its long number can be compared against the
		// entry organizations.
		orgIds.add((Long)org.getPkValue());
		// Only unfrozen organizations are read, from the default view with the fixed view number
		// given here.
		QFilter qFilter = new QFilter("isfreeze", "=", Boolean.FALSE)
			.and(new QFilter("org", "in", orgIds))
			.and(new QFilter("view.number", "=", "15"))
			.and(new QFilter("view.isdefault", "=", "1"));
		DataSet orgData = QueryServiceHelper.queryDataSet("SchemeHelper:getOrgLotNumMap()",
			"bos_org_structure", "org,longnumber", qFilter.toArray(), null);
		while (orgData.hasNext()) {
			Row row = orgData.next();
			orgLongNumMap.put(row.getLong("org"), row.getString("longnumber"));
		}
		orgData.close();
		return orgLongNumMap;
	}

	/**
	 * 业务单元过滤，如果有权限，则需要判断是否在应用范围内
	 * 
	 * @param scheme 预留方案
	 * @param orgId 业务单元
	 * @return 是否可用
	 */
	public static boolean checkApplyorg(DynamicObject scheme, Long orgId, Map<Long, String> orgLotNum) {
		boolean isMatch = false;
		DynamicObjectCollection orgentrys = scheme.getDynamicObjectCollection("orgentry");
		// A scheme with no organization entries applies to every organization.
		if (orgentrys.isEmpty()) {
			// 没有配置，代表不启用业务单元授权
			return true;
		}
		// 判断业务单元
		for (DynamicObject orgentry : orgentrys) {
			Long entryOrgId = orgentry.getLong("orgid.id");
			isMatch = orgId.equals(entryOrgId);
			if (isMatch) {
				break;
			}
			boolean isInclude = orgentry.getBoolean("isincludesuborg");
			if (isInclude) {
				String subOrgLongNum = orgLotNum.get(orgId);
				String supOrgLongNum = orgLotNum.get(entryOrgId);
				// If either long number is missing, this entry cannot match through
				// sub-organizations, and the loop moves to the next entry.
				if (StringUtils.isEmpty(subOrgLongNum) || StringUtils.isEmpty(supOrgLongNum)) {
					continue;
				}
				// 包含子组织也匹配
				isMatch = subOrgLongNum.startsWith(supOrgLongNum + '!');
			}
			if (isMatch) {
				break;
			}
		}
		return isMatch;
	}

	/**
	 * 将DynamicObjectCollection按由小到大进行排序
	 * 
	 * @param collection 将要排序的dycollection
	 * @param field 排序字段:数字型字段
	 * @return 已排序好的DynamicObjectCollection
	 */
	public static DynamicObjectCollection sortCollectionByField(DynamicObjectCollection collection, final String field) {
		// The clone is sorted in ascending order, so the passed collection keeps its order. For
		// example, values 3, 1, 2 come back as 1, 2, 3.
		DynamicObjectCollection cloneStrategyCollection = (DynamicObjectCollection)collection.clone();
		cloneStrategyCollection.sort(new Comparator<DynamicObject>() {
			public int compare(DynamicObject o1, DynamicObject o2) {
				return o1.getInt(field) - o2.getInt(field);
			}
		});
		return cloneStrategyCollection;
	}

	/**
	 * 获取预留方案的优选规则
	 * 
	 * @param scheme
	 * @return
	 */
	public static DynamicObject getFirstRule(DynamicObject scheme) {
		DynamicObjectCollection strategyColl = scheme.getDynamicObjectCollection("strategy_entry"); // 按序号从小到大
		if (strategyColl != null && strategyColl.size() > 0) {
			DynamicObject strategy =
				strategyColl.get(0).getDynamicObject("strategy"); // 策略
			// Only the first strategy entry and that strategy's first rule entry are consulted. An
			// empty collection at either level makes the method return null.
			strategy = BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(),
				strategy.getDynamicObjectType().getName());
			DynamicObjectCollection ruleColl = strategy.getDynamicObjectCollection("rule_entry"); // 规则分录
			if (ruleColl != null && ruleColl.size() > 0) {
				DynamicObject value = ruleColl.get(0).getDynamicObject("reserve_inv_rule");
				return BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), "msmod_reserve_inv_rule");
			}
		}
		return null;
	}
}
