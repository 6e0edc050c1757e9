package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 套件结构展开结果：一个单据行的展开状态、提示信息及子件列表
 * <p>
 * Printed by fastjson through its getters: status ("success" or "fail"), message, billEntity,
 * billId, billEntryId, baseQty and components.
 */
public class KitStructureResultInfo {

	/**
	 * 展开成功
	 */
	public static final String STATUS_SUCCESS = "success";

	/**
	 * 展开失败
	 */
	public static final String STATUS_FAIL = "fail";

	private String status = STATUS_SUCCESS;
	private String message;
	private String billEntity;
	private Long billId;
	private Long billEntryId;
	private BigDecimal baseQty;

	/**
	 * 子件列表，每个子件一个 Map（如 materialId、materialNumber、qty）
	 */
	private List<Map<String, Object>> components = new ArrayList<>();

	public KitStructureResultInfo() {
	}

	/**
	 * @param billEntity  核心单据类型
	 * @param billId      核心单据ID
	 * @param billEntryId 核心单据行ID
	 * @param baseQty     套件基本数量
	 */
	public KitStructureResultInfo(String billEntity, Long billId, Long billEntryId, BigDecimal baseQty) {
		this.billEntity = billEntity;
		this.billId = billId;
		this.billEntryId = billEntryId;
		this.baseQty = baseQty;
	}

	/**
	 * 标记展开失败
	 */
	public void setStatusFail() {
		this.status = STATUS_FAIL;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getBillEntity() {
		return billEntity;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getBillEntryId() {
		return billEntryId;
	}

	public BigDecimal getBaseQty() {
		return baseQty;
	}

	public List<Map<String, Object>> getComponents() {
		return components;
	}

	/**
	 * 设置子件列表；null 视为无子件
	 */
	public void setComponents(List<Map<String, Object>> components) {
		this.components = components == null ? new ArrayList<>() : components;
	}
}
