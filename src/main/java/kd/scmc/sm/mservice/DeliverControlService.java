package kd.scmc.sm.mservice;

import java.util.List;
import java.util.Map;

/**
 * 上游销售订单预收款发货管控服务
 */
public interface DeliverControlService {

	/**
	 * 执行上游销售订单预收款管控
	 *
	 * @param entityNumber
	 *            管控单据标识
	 * @param operateName
	 *            操作名称
	 * @param dataInfos
	 *            管控数据行：billId、rowId、amount、bfRowIds、dimValueKey、dimFieldValues
	 * @return Map<bill id, err msg>，允许操作的单据不在其中
	 */
	Map<Long, String> executeOpRecController(String entityNumber, String operateName,
			List<Map<String, Object>> dataInfos);

	/**
	 * 是否为负向单据
	 *
	 * @param invSchemeId
	 *            库存事务Id
	 * @param isChargeOff
	 *            是否冲销
	 * @return 是否为负向单据，冲销时取反
	 */
	boolean isNegativeBill(Long invSchemeId, boolean isChargeOff);
}
