package kd.scmc.sm.mservice;

import java.util.List;
import java.util.Map;

/**
 * 销售订单反写服务及销售订单分录查询
 */
public interface SalWbService {

	/**
	 * 应收反写：基本应收数量、计价数量、应收金额
	 *
	 * @param wbParam 反写参数
	 * @return {isAllSuccess, errorMsg}；未注册的反写服务返回 null
	 */
	Map<String, Object> wbSOAr(List<Map<String, Object>> wbParam) throws Exception;

	/**
	 * 收入确认反写：确认数量、确认基本数量、确认金额
	 *
	 * @param wbParam 反写参数
	 * @return {isAllSuccess, errorMsg}；未注册的反写服务返回 null
	 */
	Map<String, Object> wbSORevCfm(List<Map<String, Object>> wbParam) throws Exception;

	/**
	 * 收款金额反写：按结算场景分派到表头及收款计划的反写
	 *
	 * @param wbParam 反写参数
	 * @return {isAllSuccess, errorMsg}；未注册的反写服务返回 null
	 */
	Map<String, Object> wbSOAmount(List<Map<String, Object>> wbParam) throws Exception;

	/**
	 * 按订单ID及分录ID查询销售订单分录的序号及合同信息
	 *
	 * @param lists 每项含 id、entryid、entrytype（billentry 或 recplanentry）
	 * @return 每个分录的查询结果；未查到的订单ID也返回一条空信息记录
	 */
	List<Map<String, Object>> getSalOrderEntrys(List<Map<String, Object>> lists);
}
