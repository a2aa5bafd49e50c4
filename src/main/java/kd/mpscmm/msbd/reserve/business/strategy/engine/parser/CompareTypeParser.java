/*
 * Maps a rule row's compare-type code to a QFilter operator, and reports whether the type takes a
 * literal value from the rule itself. G maps to "=" but is not a value type, so its value comes
 * from the request bill. Unknown codes throw KDBizException.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class CompareTypeParser {

	public static String toQFilterType(String type) {
		switch (type) {
			case "A":
			case "="://等于
			case "G"://保持条件不变
				return "=";
			case "B":
			case ">"://大于
				return ">";
			case "C":
			case "<"://小于
				return "<";
			case "D":
				return "in";
			case "E":
				return "is not null";
			case "F":
				return "is null";
			default:
				throw new KDBizException(
						String.format(	ResManager.loadKDString("不支持此类的比较符: %1$s", "CompareTypeParser_0", "mpscmm-mscommon-reserve"),
								type));
		}
	}


	/**
	 *
	 * 判断比较符是否是值类型
	 *
	 * @param type 类型
	 * @return 是否是值类型
	 */
	public static boolean isValueType(String type) {
		if(type == null){
			return false;
		}
		switch (type) {
			case "A"://等于
			case "B":
			case "C":
			case "D":
				return true;
			case "E":
			case "F":
			case "G":
				return false;
			default:
				return false;
		}
	}

}
