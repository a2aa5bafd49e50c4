/*
 * Chooses the object that handles a bill's reservation result: a new DefaultBillResultHandler on
 * each call, or a handler class named by the scheme and created by reflection.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ReserveContext;

/**
 * 单据结果处理工厂类
 */
public class BillResultHandlerFactory {

	private static Log logger = LogFactory.getLog(BillResultHandlerFactory.class);

	/***
	 * 获取默认的单据预留结果处理
	 * 
	 * @param context 预留上下文
	 */
	public static BillResultHandler getDefaultResultHandler(ReserveContext context) {
		return new DefaultBillResultHandler();
	}

	/***
	 * 获取预留结果的插件处理
	 */
	public static BillResultHandler getResultHandlerPlugin(ReserveContext context) {
		try {
			String pluginClassName = context.getScheme().getString("result_plugin");
			// result_plugin must hold a fully qualified class name with an accessible no-argument
			// constructor. A missing class or a failed instantiation is rethrown as KDBizException
			// carrying the original message.
			Class<?> pluginClass = Class.forName(pluginClassName);
			Object pluginObj = pluginClass.newInstance();
			// An object of another type raises its own KDBizException, which passes straight out
			// because the catch covers only the reflection errors.
			if (!(pluginObj instanceof BillResultHandler)) {
				logger.warn("单据结果插件类型不匹配，插件名： " + pluginClassName);
				throw new KDBizException(
						ResManager.loadKDString("插件类型不符合，只能执行【BillResultHandler】的实现。", "BillResultHandlerFactory_0", "mpscmm-mscommon-reserve"));
			}
			return (BillResultHandler) pluginObj;
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
			throw new KDBizException(e.getMessage());
		}
	}


}
