/*
 * Reserves stock for suit entries so that all entries in one suit are reserved in their set ratio.
 * Request entries are grouped by their "bom" value, and each group is reserved on its own. For
 * each rule of the scheme's first strategy, the rule engine is run on the group's first entry to
 * find warehouse and owner combinations. For each combination, every entry's stock is loaded with
 * that warehouse and owner filter. The smallest whole number of sets that all entries can supply
 * is computed, and each entry's stock rows are then filled with sets times ratio. Results are
 * added to the context's bill result, and the search over combinations stops once the helper
 * reports that everything is fully reserved.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.scene;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.StrategyHelper;
import kd.mpscmm.msbd.reserve.business.strategy.RuleEngine;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResultHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResultHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 套装预留
 * 1.按套装号(bom)对分录分组
 * 2.按规则找到可用的仓库和货主组合
 * 3.按每个仓库货主组合加载各分录符合要求的库存
 * 4.根据库存信息计算套装可满足的最大套数，并按套比生成各分录的预留结果
 */
public class ReserveForSuit {

	private static final Log logger = LogFactory.getLog(ReserveForSuit.class);
	
	/**
	 * 套装预留
	 * @param context  预留参数
	 * @return 当前单据的预留结果
	 */
	public static BillReserveResult reserve(ReserveContext context)
	{
		DynamicObjectCollection entryColl = context.getRequestEntryList();
		// The bill result is returned as it was read from the context before reserving.
		BillReserveResult result = context.getCurBillResult();

		// Keys are raw "bom" values, so entries with the same value, including null, fall into one
		// suit group.
		Map<String,List<DynamicObject>> entryMap = new HashMap<String,List<DynamicObject>>();
		//先按照套装号分组
		entryColl.forEach(entry ->{
			String bom = entry.getString("bom");
			List<DynamicObject> entryList = entryMap.get(bom);
			if(entryList == null)
			{
				entryList = new ArrayList<DynamicObject>();
				entryMap.put(bom, entryList);
			}
			
			entryList.add(entry);
		});
		
		//按套装逐组预留
		entryMap.forEach((bom,entryList) -> reserve(context, entryList));
		
		return result;
	}

	/**
	 * 对同一套装的分录进行预留
	 * @param context  预留参数
	 * @param entryList  同一套装的分录
	 * @return 当前单据的预留结果
	 */
	private static BillReserveResult reserve(ReserveContext context, List<DynamicObject> entryList) 
	{		
		//找到方案的标准匹配
		DynamicObjectCollection strategyColl = context.getScheme().getDynamicObjectCollection("strategy_entry");
		// Without a strategy entry there are no rules, so nothing is reserved and the unchanged
		// bill result is returned.
		if(strategyColl == null || strategyColl.isEmpty())
		{
			return context.getCurBillResult();
		}
		
		//获取规则
		DynamicObjectCollection ruleList = StrategyHelper.getRuleList(strategyColl.get(0));
		// Rules are tried in list order, and every rule is run even after an earlier rule has
		// reserved stock. The only early exit is the break inside one rule's combination loop.
		for(int i=0;i<ruleList.size();i++)
		{
			//1.找到可用的仓库和货主组合(找到符合条件的仓库和货主组合，是因为按套装预留中，需要比较同一仓库同一货主的可用量与所有分录的需求量，以得到最大的套数)
			DynamicObject rule = ruleList.get(i);
			// The combinations come only from the first entry of the group. Other entries are
			// checked later, when their stock is loaded with the same warehouse and owner filter.
			DataSet dataSet = getWarehouseAndOwner(context,entryList, rule);
			
			//2.按照每个仓库货主的组合，从每个组合中出库尽可能多的套数
			while(dataSet.hasNext())
			{
				// Each row is one distinct warehouse and owner pair with its summed available base
				// quantity.
				Row row = dataSet.next();
				
				//3.按当前仓库和货主组合生成过滤条件
				QFilter filter = getWarehouseFilter(row).and(getOwnerFilter(row));
				
				
				//key是分录ID，value是该分录的库存DataSet
				Map<Object,DataSet> entryDataSet = new HashMap<Object,DataSet>(entryList.size());
				//key是分录ID，value是分录对象
				Map<Object,DynamicObject> entryMap = new HashMap<Object,DynamicObject>(entryList.size());

				//根据分录和仓库货主过滤条件，获取符合要求的库存
				loadData(entryDataSet,entryMap,context,entryList, filter, rule);
								
				// This map starts empty for every combination, so the subtraction against it
				// inside calculateMaxPair removes nothing. It only matters later in
				// fillEntryResult, after earlier entries of the suit have drawn from the same
				// stock rows.
				Map<Object,EntryReserveResult> entryResultMap = new HashMap<Object,EntryReserveResult>(entryList.size());
				//4.计算每个分录预留库存的结果
				fillEntryResult(context, entryResultMap, entryDataSet, entryMap);
				
				//5. 根据一个仓库和货主组合，预留的每个分录的预留结果，
				//来更新预留结果，同时判断是否全部预留成功，如果成功，则跳出，不必再查询其他组合的符合要求库存预留结果了
				boolean isAllFullSuccess = BillReserveResultHelper.addEntryResult(context, entryResultMap);
				// When the helper reports full success, the remaining combinations for this rule
				// are skipped.
				if(isAllFullSuccess)
				{
					break;
				}
			}
			// The close runs after a break as well as after the rows run out.
			dataSet.close();
		}
		
		return context.getCurBillResult();		
	}

	/**
	 * 计算同一仓库同一货主下套装可满足的最大套数。
	 * 每个分录的套数＝该分录的基本可用量/该分录的比例，取所有分录中最小的套数。
	 * 同时将各分录的库存行存入rowStoreMap。
	 * @param context
	 * @param entryResultMap
	 * @param entryMap
	 * @param entryDataSet
	 * @param rowStoreMap
	 * @return 最大套数
	 */
	private static int calculateMaxPair(ReserveContext context, 
			Map<Object, EntryReserveResult> entryResultMap, 
			Map<Object, DynamicObject> entryMap, 
			Map<Object,DataSet> entryDataSet,
			Map<Object, RowStore> rowStoreMap)
	{
		// Entry IDs are copied into an array so that both passes below visit the entries in the
		// same order.
		Object[] entryIdArr = entryMap.keySet().toArray();
		//所有分录中，最小的套数
		int maxPair = Integer.MAX_VALUE;
		
		try(
				TraceSpan maxPairSpan = Tracer.create("ReserveForSuit", "calculateMaxPair");
			){
			
			for(int i=0;i<entryIdArr.length;i++)
			{
				// A RowStore is created lazily for each entry and later read by fillEntryResult,
				// so every entry in entryMap ends up with one.
				RowStore rowStore = rowStoreMap.get(entryIdArr[i]);
				if(rowStore == null)
				{
					rowStore = new RowStore();
					rowStoreMap.put(entryIdArr[i], rowStore);
				}
				DataSet dataSet = entryDataSet.get(entryIdArr[i]);
				// Each entry's DataSet is read to the end and closed here, so it cannot be read
				// again afterwards.
				while(dataSet.hasNext())
				{
					Row row = dataSet.next();
					Map<String,Object> map = EntryReserveResultHelper.rowToMap(dataSet, row);

					// The usable quantity is the row's avbbaseqty, minus reservations already in
					// the bill result for the same stock row, minus those in entryResultMap.
					rowStore.addRow(map, subtractReserved(entryResultMap, map, subtractReserved(context,map)));
				}
				dataSet.close();
			}
			
			for(int i=0;i<entryIdArr.length;i++)
			{
				Object entryId = entryIdArr[i];
	            RowStore row = rowStoreMap.get(entryId);
	            logger.info("当前分录:【" + entryId + "】,基本可用量：" + row.getTotalBaseQty() + "");
		  		logger.info("当前分录库存信息：" + JSON.toJSONString(row));

	            BigDecimal baseQtyInv = row.getTotalBaseQty();		
	            int ratio = entryMap.get(entryId).getInt("ratio");
	            // A missing or non-positive ratio is treated as 1, so that the division below
	            // never divides by zero.
	            if(ratio <= 0)
		      	{
		      		ratio = 1;
		      	}
	            // Dividing to 10 decimals and then taking intValue drops the fraction. For
	            // example, 7 available with ratio 2 gives 3.5, which becomes 3 sets.
	            int curPair = baseQtyInv.divide(BigDecimal.valueOf(ratio),10,BigDecimal.ROUND_HALF_UP).intValue();
	            maxPair = Math.min(curPair, maxPair);
			}
		}
		// With no entries, the loop never lowers the starting value, so the maximum number of sets
		// becomes 0.
		if(maxPair == Integer.MAX_VALUE)
		{
			 maxPair = 0;
		}
		
		logger.info("最大套数：" + maxPair );
		return maxPair;
	}

	
	/**
	 * @param context
	 * @param entryResultMap
	 * @param entryDataSet
	 * @param entryMap
	 */
	private static void fillEntryResult(ReserveContext context, Map<Object, EntryReserveResult> entryResultMap,
			Map<Object, DataSet> entryDataSet, Map<Object, DynamicObject> entryMap) 
	{
		// This map is filled by calculateMaxPair and then read per entry, because the DataSets
		// cannot be read again.
		Map<Object, RowStore> rowStoreMap = new HashMap<Object, RowStore>(entryDataSet.size());
		
		//找到最大套数
		int maxPair= calculateMaxPair(context,entryResultMap,entryMap,entryDataSet,rowStoreMap);
		
		// The entries are processed one by one, and results put into entryResultMap reduce the
		// stock that later entries see on shared rows.
		entryMap.forEach((entryId,entry) -> {
			EntryReserveResult entryResult = entryResultMap.get(entryId);
			if(entryResult == null)
			{
				entryResult = new EntryReserveResult();
				entryResult.setSeq(entryMap.get(entryId).getInt("seq"));
				entryResult.setEntryId(entryId);
				entryResultMap.put(entryResult.getEntryId(), entryResult);
			}
			
			//套比
	      	int ratio = entryMap.get(entryId).getInt("ratio");
	      	if(ratio <= 0)
	      	{
	      		ratio = 1;
	      	}
	      	
	      	//指定单据，套装和最大套数下，需要总的预留数量，即当前分录需要预留的数量
	      	BigDecimal baseQtyNeeded= BigDecimal.valueOf(maxPair * ratio);
	      	
	      	//当前行分录需预留的数据集
	      	RowStore rowStore = rowStoreMap.get(entryId);
	      	
	      	// The rows are walked in the order they were loaded until the set quantity is used up
	      	// or the entry's remaining need reaches zero.
	      	for(int i=0;i < rowStore.getRowList().size();i++)
	      	{
	      		//单行库存数据
	      		Map<String,Object> row = rowStore.getRowList().get(i);

    			// Availability is computed again from the row rather than taken from RowStore, so
    			// that reservations made earlier in this loop are taken into account.
    			BigDecimal baseQtyInv = subtractReserved(context, row);

    			//从当前已预留的结果中，扣减掉已经预留的数量，防止重复预留
    			baseQtyInv = subtractReserved(entryResultMap,  row, baseQtyInv);

    			//预留库存量少于或等于需要预留的数量，
    			if(baseQtyInv.compareTo(baseQtyNeeded) <= 0)
    			{
    				// The whole row is used, and the rest of the set quantity is carried on to the
    				// next row.
    				baseQtyNeeded = baseQtyNeeded.subtract(baseQtyInv);
    			} else
    			{
    				//剩余库存量大于需要预留的数量，那么就只需要预留部分库存就可以了
    				baseQtyInv = baseQtyNeeded;
    				// Only the part still needed is taken from this row, and any later rows get
    				// zero.
    				baseQtyNeeded = BigDecimal.ZERO;
    			}

    			//当前分录的行需求数量（转换为基本单位）扣减掉当前分录本次已经预留的总数量，就是当前分录剩余可预留的数量了
    			BigDecimal remainBaseQty = context.getEntryRemainBaseQty(entry);
    			// For example, a remaining need of 10 with 6 already reserved leaves 4, so a row
    			// offering 5 is cut down to 4.
    			remainBaseQty = remainBaseQty.subtract(entryResult.getReservedBaseQty());
    			
    			//剩余基本数量为负数时按0处理
    			remainBaseQty = remainBaseQty.compareTo(BigDecimal.ZERO) >= 0?remainBaseQty:BigDecimal.ZERO;

    			//当前库存量为剩余未预留的量 
    			baseQtyInv = remainBaseQty.compareTo(baseQtyInv) > 0 ? baseQtyInv : remainBaseQty;

    			//有可用量才生成预留记录
    			if(baseQtyInv.compareTo(BigDecimal.ZERO) > 0)
    			{
    				//将分录每次预留的结果信息打包传入
    				boolean canStopCurEntry = EntryReserveResultHelper.addToEntryResult(
    						context,
    						entryResult, 
    						entryMap.get(entryId), 
    						row, 
    						baseQtyInv, baseQtyInv, BigDecimal.ZERO);
    				//当前分录已经全部预留成功，则不再处理该分录的后续库存行
    				if(canStopCurEntry)
    				{
    					// Returning from the lambda ends only this entry's row loop, and forEach
    					// then goes on to the next entry.
    					return;
    				}
	      	 	}
	      	}
		});		
	}
	
	
	/**
	 * 
	      * @Title		subtractReserved
	      * @Description	从数据库中的库存数据减去本次已预留的库存数据
	 * @param context
	 * @param row
	 * @return
	 */
	private static BigDecimal subtractReserved(ReserveContext context,Map<String,Object> row)
    {
  		// Reservations from every entry already in the bill result are subtracted, not just those
  		// of the current entry.
  		BillReserveResult billReserveResult = context.getCurBillResult();
  		List<EntryReserveResult> entryReserveResultList = billReserveResult.getEntryResultList();
  		
  		// A one-element array holds the running total so that the lambdas below can change it.
  		BigDecimal[] qtyInv = new BigDecimal[] {(BigDecimal)row.get("avbbaseqty")};
  		
  		entryReserveResultList.forEach(entryReserveResult -> 
      	{
      		List<StdInvResult> stdInvResultList = entryReserveResult.getStdInvResultList();
      		
      		stdInvResultList.forEach(stdInvResult->{
      			
      			// Matching is on the stock row's "entryid" value, so every earlier reservation of
      			// that row lowers its availability.
      			if(stdInvResult.getInvInfo().get("entryid").equals(row.get("entryid")))
      			{
    		  		logger.info("扣减已经预留了的库存： "
    		  				+ "库存ID=【" + row.get("id") + "】，"
    		  				+ " 扣减数量： " + stdInvResult.getBaseQty());

      				qtyInv[0] = qtyInv[0].subtract(stdInvResult.getBaseQty());
      			}
      		});
      	});
      	return qtyInv[0];
    }

	/**
      * @Title		subtractReserved
      * @Description	从数据库中的库存数据减去本次已预留的库存数据
	 * @param entryResultMap
	 * @param row
	 * @param baseQty
	 * @return
	 */
	private static BigDecimal subtractReserved(Map<Object, EntryReserveResult> entryResultMap,Map<String,Object> row,BigDecimal baseQty)
    {
		
		// The subtraction starts from the given quantity, so a call can be chained after the
		// context-based overload.
		BigDecimal[] qtyInv = new BigDecimal[] {baseQty};
		
		entryResultMap.forEach((key,entryReserveResult) -> {
			List<StdInvResult> stdInvResultList = entryReserveResult.getStdInvResultList();

			stdInvResultList.forEach(stdInvResult->{
				if(stdInvResult.getInvInfo().get("entryid").equals(row.get("entryid")))
				{

		      		logger.info("扣减已经预留了的库存： "
		      				+ "库存ID=【" + row.get("id") + "】，"
		      				+ " 扣减数量： " + stdInvResult.getBaseQty());

					qtyInv[0] = qtyInv[0].subtract(stdInvResult.getBaseQty());
				}
			});
		});
    	return qtyInv[0];
    }

	
	
	/**
	 * 根据第一条分录和规则，找到符合条件的仓库和货主组合。
	 * @param context
	 * @param entryList
	 * @param rule
	 * @return
	 */
	private static DataSet getWarehouseAndOwner(ReserveContext context,List<DynamicObject> entryList, DynamicObject rule)
	{
		// The trace span is closed by try-with-resources even if the rule engine throws.
		try(TraceSpan span =  Tracer.create("ReserveForSuit", "getWarehouseAndOwner");){
			logger.info("查找可用的仓库和货主组合");
			// Only the first entry is passed to the engine, so a group must have at least one
			// entry.
			DataSet dataSet = RuleEngine.execute(context,rule,entryList.get(0));
			
			//重置扩展上下文
			context.setExtensionContext(new HashMap<String,Object>());
			// Grouping by warehouse and owner gives one row per combination, with avbbaseqty
			// summed over its stock rows.
			return dataSet.groupBy(new String[] {"warehouse","owner"}).sum("avbbaseqty").finish();
		}
	}
	
	/**
	 * This filter, joined with the owner filter, limits each entry's stock query to one
	 * combination.
	 */
	private static QFilter getWarehouseFilter(Row row)
	{
		Object warehouse = row.get("warehouse");
		return new QFilter("warehouse","=",warehouse);
	}

	private static QFilter getOwnerFilter(Row row)
	{
		Object owner = row.get("owner");
		return new QFilter("owner","=", owner);
	}
	
	
	
	/**
	 * 获取各分录的库存数据
	 * @param entryDataSet  分录ID到库存数据的映射
	 * @param entryMap  分录ID到分录对象的映射
	 * @param context  预留总参数
	 * @param entryList  分录集合
	 * @param filter  仓库和货主过滤条件
	 * @param rule  规则
	 */
	private static void loadData(Map<Object,DataSet> entryDataSet,Map<Object,DynamicObject> entryMap,ReserveContext context,List<DynamicObject> entryList,QFilter filter,DynamicObject rule)
	{
		try(
				TraceSpan span =  Tracer.create("ReserveForSuit.loadData", "loadData");
	    ){
			Object entryId;
			
			for(int i=0;i<entryList.size();i++)
			{
				// The same rule is run for each entry, with the extra warehouse and owner filter
				// added.
				DataSet dataSet = RuleEngine.execute(context, rule, entryList.get(i),filter);
				
				// Both maps use the context's entry ID as their key, and later steps look up
				// entries, stock and results by that key.
				entryId = context.getEntryId(entryList.get(i));
				entryMap.put(entryId, entryList.get(i));
				entryDataSet.put(entryId, dataSet);
			}
		}
	}
}
