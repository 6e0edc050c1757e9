/*
 * Holds one write-back request: receivable and receipt main bill and entry ids, settle relation
 * and org, counterparty data, amount, base quantity and tax records, plus a scene and leaf data
 * that callers set later. transForm2EntityList builds one instance per input map by running four
 * assemblers in a fixed order. Each assembler copies only keys whose value is non-null, so a later
 * assembler overwrites fields an earlier one set. The ar keys are applied first, then the
 * settlement keys, then the mainBill keys, then the tax records.
 */
package kd.scmc.sm.mservice.wbso.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WbSoParam {
    private String settleRelation; //结算关系
    private String arMainBillEntity; //应收主单实体
    private Long arMainBillID; //应收主单号
    private Long arMainBillEntryID; //应收主单分录号
    private Long recMainBillID; //收款单主单ID
    private Long recMainBillEntryID; //收款单主单分录ID
    private String recMainBillEntity; //收款单主单实体
    private String bizType; //业务类型
    private Boolean internalAsst; //是否内部往来业务（导入）
    private Long asstactID; //往来核算项目（导入）
    private Long settleOrgID; //结算组织(导入,付款和应付无则为空)
    /**
     * Defaults to FALSE and stays so unless a map supplies confirmLogo.
     */
    private Boolean confirmLogo = Boolean.FALSE; //应收确认(导入)
    /**
     * The receipt write-back adds this to amounts without a null check.
     */
    private BigDecimal wbAmount; //回写本位币金额
    private BigDecimal wbBaseQty; //回写基本单位数量
    /**
     * The receipt-plan write-back counts a param without a settle relation only when this is REC.
     */
    private String accessType; //串联标识
    /**
     * No map key fills it; callers set it through setScene, and the write-back passes it to the
     * flow builder.
     */
    private String scene;
    private List<Map<String, Object>> tradingtaxrecord; //贸易附加税内容 sm_salorder
    /**
     * Transient and starts as an empty map; setLeafData can replace it, including with null.
     */
    private transient Map<String, Object> leafData = new HashMap<>();

    public String getAccessType() {
		return accessType;
	}

	public String getSettleRelation() {
        return settleRelation;
    }

    public String getArMainBillEntity() {
        return arMainBillEntity;
    }

    public Long getArMainBillID() {
        return arMainBillID;
    }

    public Long getArMainBillEntryID() {
        return arMainBillEntryID;
    }

    public Long getRecMainBillID() {
        return recMainBillID;
    }

    public Long getRecMainBillEntryID() {
        return recMainBillEntryID;
    }

    public String getBizType() {
        return bizType;
    }

    public Boolean getInternalAsst() {
        return internalAsst;
    }

    public Long getAsstactID() {
        return asstactID;
    }

    public Long getSettleOrgID() {
        return settleOrgID;
    }

    public String getRecMainBillEntity() {
        return recMainBillEntity;
    }

    public BigDecimal getWbAmount() {
        return wbAmount;
    }

    public BigDecimal getWbBaseQty() {
        return wbBaseQty;
    }

    public Boolean getConfirmLogo() {
        return confirmLogo;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * Returns the held map itself, so changes made by callers show in this param.
     */
    public Map<String, Object> getLeafData() {
        return leafData;
    }

    public void setLeafData(Map<String, Object> leafData) {
        this.leafData = leafData;
    }


    /**
     * Returns the stored list itself, or null when no map gave tradingtaxrecord.
     */
    public List<Map<String,Object>> getTradingTaxRecord() {
		return tradingtaxrecord;
	}

    /**
     * 应收报表可回写参数模型转应收->销售订单回写模型
     *
     * @param param 参数
     * @return 销售回写list
     */
    public static List<WbSoParam> transForm2EntityList(List<Map<String, Object>> param) {
        // A null list throws NullPointerException; an empty list gives an empty result.
        List<WbSoParam> list = new ArrayList<>(param.size());
        for (Map<String, Object> map : param) {
            WbSoParam wbparam = new WbSoParam();
            assembleArQtyAmountEntity(map, wbparam);
            // Runs after the ar assembler, so settleOrgID, internalAsst, asstactID and
            // arMainBillID override arsettleorgid, arinternalasst, arasstactid and soid.
            assembleSettleAmountEntity(map, wbparam);
            // Runs after both, so mainBill keys override ar and receipt ids alike; e.g. soid 1,
            // arMainBillID 2 and mainBillID 3 leave both bill ids at 3.
            assembleInnerEntity(map, wbparam);
            assembleTaxParam(map, wbparam);
            list.add(wbparam);
        }
        return list;
    }


    private static void assembleInnerEntity(Map<String, Object> map, WbSoParam wbparam) {
    	// One main-bill key fills both the receivable and the receipt field.
    	if (map.get("mainBillEntity") != null) {
    		wbparam.arMainBillEntity = (String) map.get("mainBillEntity");
    		wbparam.recMainBillEntity = (String) map.get("mainBillEntity");
    	}
    	if (map.get("mainBillID") != null) {
    		wbparam.arMainBillID = (Long) map.get("mainBillID");
    		wbparam.recMainBillID = (Long) map.get("mainBillID");
    	}
    	if (map.get("mainBillEntryID") != null) {
    		wbparam.arMainBillEntryID = (Long) map.get("mainBillEntryID");
    		wbparam.recMainBillEntryID = (Long) map.get("mainBillEntryID");
    	}
    }

    private static void assembleSettleAmountEntity(Map<String, Object> map, WbSoParam wbparam) {
        // Each value is cast to the field's exact type, so a map holding, say, an Integer id
        // throws ClassCastException.
        if (map.get("settleRelation") != null) {
            wbparam.settleRelation = (String) map.get("settleRelation");
        }
        if (map.get("arMainBillID") != null) {
            wbparam.arMainBillID = (Long) map.get("arMainBillID");
        }
        if (map.get("arMainBillEntryID") != null) {
            wbparam.arMainBillEntryID = (Long) map.get("arMainBillEntryID");
        }
        if (map.get("recMainBillID") != null) {
            wbparam.recMainBillID = (Long) map.get("recMainBillID");
        }
        if (map.get("recMainBillEntryID") != null) {
            wbparam.recMainBillEntryID = (Long) map.get("recMainBillEntryID");
        }
        if (map.get("recMainBillEntity") != null) {
            wbparam.recMainBillEntity = (String) map.get("recMainBillEntity");
        }
        if (map.get("bizType") != null) {
            wbparam.bizType = (String) map.get("bizType");
        }
        if (map.get("internalAsst") != null) {
            wbparam.internalAsst = (Boolean) map.get("internalAsst");
        }
        if (map.get("asstactID") != null) {
            wbparam.asstactID = (Long) map.get("asstactID");
        }
        if (map.get("settleOrgID") != null) {
            wbparam.settleOrgID = (Long) map.get("settleOrgID");
        }
        if (map.get("confirmLogo") != null) {
            wbparam.confirmLogo = (Boolean) map.get("confirmLogo");
        }
        // Same key as in the ar assembler, so reading it again stores the same value.
        if (map.get("amount") != null) {
            wbparam.wbAmount = (BigDecimal) map.get("amount");
        }
        if (map.get("accessType") != null) {
            wbparam.accessType = (String) map.get("accessType");
        }
    }

    private static void assembleTaxParam(Map<String, Object> map, WbSoParam wbparam) {
        if (map.get("tradingtaxrecord") != null) {
            // Unchecked cast; a wrong element type surfaces only when the list is read.
            wbparam.tradingtaxrecord = (List<Map<String, Object>>) map.get("tradingtaxrecord");
        }
    }

    private static void assembleArQtyAmountEntity(Map<String, Object> map, WbSoParam wbparam) {

        // The so keys fill only the receivable ids; receipt ids come from the other two
        // assemblers.
        if (map.get("arinternalasst") != null) {
            wbparam.internalAsst = (Boolean) map.get("arinternalasst");
        }
        if (map.get("arasstactid") != null) {
            wbparam.asstactID = (Long) map.get("arasstactid");
        }
        if (map.get("arsettleorgid") != null) {
            wbparam.settleOrgID = (Long) map.get("arsettleorgid");
        }
        if (map.get("arMainBillEntity") != null) {
            wbparam.arMainBillEntity = (String) map.get("arMainBillEntity");
        }
        if (map.get("soid") != null) {
            wbparam.arMainBillID = (Long) map.get("soid");
        }
        if (map.get("soentryid") != null) {
            wbparam.arMainBillEntryID = (Long) map.get("soentryid");
        }
        if (map.get("baseqty") != null) {
            wbparam.wbBaseQty = (BigDecimal) map.get("baseqty");
        }
        if (map.get("amount") != null) {
            wbparam.wbAmount = (BigDecimal) map.get("amount");
        }
    }

    @Override
    public String toString() {
        // Leaves out scene, tax records and leaf data.
        return "WbSoParam{" +
                "settleRelation='" + settleRelation + '\'' +
                ", arMainBillEntity='" + arMainBillEntity + '\'' +
                ", arMainBillID=" + arMainBillID +
                ", arMainBillEntryID=" + arMainBillEntryID +
                ", recMainBillID=" + recMainBillID +
                ", recMainBillEntryID=" + recMainBillEntryID +
                ", recMainBillEntity='" + recMainBillEntity + '\'' +
                ", bizType='" + bizType + '\'' +
                ", internalAsst=" + internalAsst +
                ", asstactID=" + asstactID +
                ", settleOrgID=" + settleOrgID +
                ", confirmLogo=" + confirmLogo +
                ", wbAmount=" + wbAmount +
                ", wbBaseQty=" + wbBaseQty +
                ", accessType='" + accessType + '\'' +
                '}';
    }
}
