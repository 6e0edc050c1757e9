package kd.scmc.sm.mservice;

import java.util.List;
import java.util.Map;

/**
 * 销售订单收款反写及套件结构展开服务
 */
public interface SalService {

	/**
	 * 预收款反写：累加收款计划行的已收金额及订单预收金额
	 *
	 * @param list 反写数据行
	 * @return 全部反写成功时为 true；空列表或存在被拒绝的数据行时为 false
	 */
	boolean wbPrePaidAmount(List<Map<String, Object>> list);

	/**
	 * 收款反写：累加订单已收金额
	 *
	 * @param list 反写数据行
	 * @return 未找到订单时为 false
	 */
	boolean wbPaidAmount(List<Map<String, Object>> list);

	/**
	 * 销售订单/退货申请单的套件结构展开查询
	 *
	 * @param parameters 每项含 billEntity、billId、billEntryId、baseQty
	 * @return 以单据行ID为键的展开结果 JSON
	 */
	String expandKitStructure(List<Map<String, Object>> parameters);
}
