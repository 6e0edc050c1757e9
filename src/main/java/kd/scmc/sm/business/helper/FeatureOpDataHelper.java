package kd.scmc.sm.business.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 功能使用数据采集：记录某项功能被执行过。
 */
public class FeatureOpDataHelper {

	private static final Log log = LogFactory.getLog(FeatureOpDataHelper.class);

	/**
	 * Records that the feature ran, as one log line.
	 *
	 * @param desc
	 *            功能描述，例如"发货通知"
	 */
	public static void addServiceDataCollector(String desc) {
		log.info("feature used: " + desc);
	}
}
