/*
 * Handles mobile-side field changes, row edits and entry log text for delivery notice bills, on
 * top of the shared sales service behaviour. propChanged lets the base class run first, then walks
 * the changed fields. A new delivery operator brings its operator group into invgroup, and a
 * quantity change on an entry row recalculates that row's delivery upper and lower limits. The
 * entity is logged before and after the changes.
 */
package kd.scmc.sm.mservice.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.util.CommonUtils;

/**
 * 发货通知单服务类
 */
public class DeliverNoticeService extends BaseSalService {

    private static final Log log = LogFactory.getLog(DeliverNoticeService.class);

    @Override
    public DynamicObject propChanged(DynamicObject dataEntity, List<Map<String, Object>> changeFields) {
        // The base class runs before the guard, so it also sees empty or null change lists.
        super.propChanged(dataEntity, changeFields);
        if (dataEntity == null || changeFields == null || changeFields.size() <= 0) {
            log.error(ResManager.loadKDString("移动端调用PC值改变服务条件不成立，直接返回", "DeliverNoticeService_0",
                "scmc-sm-mservice"));
            return dataEntity;
        }
        doPropChangeLog(log, dataEntity, changeFields, "before");

        // 按改变的字段分别处理
        for (Map<String, Object> changeField : changeFields) {
            // Each change map must carry a non-null field name, since a switch on a null String
            // throws NullPointerException; fields not listed below are ignored.
            String field = (String)changeField.get("field");
            switch (field) {
                // 修改发货人员时，同步带出其业务组
                case "deliveroperator":
                    DynamicObject deliverOperator = dataEntity.getDynamicObject("deliveroperator");
                    if (!CommonUtils.isNull(deliverOperator)) {
                        dataEntity.set("deliveroperator", deliverOperator);
                        Long operatorgrpid = deliverOperator.getLong("operatorgrpid");// 业务组
                        DynamicObject invgroup = null;
                        // An absent or zero group id leaves invgroup null, so an operator without
                        // a group clears any group set earlier.
                        if (operatorgrpid != null && Long.compare(operatorgrpid, 0) != 0) {
                            invgroup = BusinessDataServiceHelper.loadSingleFromCache(operatorgrpid, "bd_operatorgroup");
                        }
                        dataEntity.set("invgroup", invgroup);
                    } else {
                        dataEntity.set("deliveroperator", null);
                        dataEntity.set("invgroup", null);
                    }
                    break;
                case "billentry.qty":
                case "billentry.auxqty":
                	DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("billentry");
                	// The changed row is found by primary key, not by position, and its index is
                	// then passed on; no match, or a missing entryId, means no recalculation.
                	Long rowId = (Long)changeField.get("entryId");
				    for(int i = 0; i < entryEntity.size(); i++) {
				    	Long entryId = (Long)entryEntity.get(i).getPkValue();
				    	if(rowId != null && rowId.compareTo(entryId) == 0) {
				    		BillTplHelper.calculateDeliverUpAndDownQty(dataEntity, i);
				    		break;
				    	}
                }
            }
        }
        doPropChangeLog(log, dataEntity, changeFields, "after");
        return dataEntity;
    }

    /**
     * 删除行时处理
     */
    @Override
    public DynamicObject deleteRow(DynamicObject bill, String entity, List<Long> indexList) {
        // The bill passed in is returned, whatever the base class returns.
        super.deleteRow(bill,entity,indexList);
        return bill;
    }

    @Override
    public DynamicObject addRow(DynamicObject bill, String entity, List<Long> indexList) {
        return super.addRow(bill,entity,indexList);
    }

    /**
     * 获取分录日志
     */
    @Override
    public String getEntryLogMsg(DynamicObject dataEntity) {
        String entryLogMsg = super.getEntryLogMsg(dataEntity);
        // toPlainString keeps very large or very small quantities out of exponent notation in the
        // log text.
        String deliverqtydown = dataEntity.getBigDecimal("deliverqtydown").toPlainString();
        String deliverbaseqtydown = dataEntity.getBigDecimal("deliverbaseqtydown").toPlainString();
        String deliverqtyup = dataEntity.getBigDecimal("deliverqtyup").toPlainString();
        String deliverbaseqtyup = dataEntity.getBigDecimal("deliverbaseqtyup").toPlainString();

        String logStr = "，";
        logStr += ResManager.loadKDString("发货下限数量为%1$s，发货下限基本数量为%2$s，发货上限数量为%3$s，发货上限基本数量为%4$s。",
            "DeliverNoticeService_1", "scmc-sm-mservice");
        // The placeholders are positional, so the four values fill lower then upper limit, each as
        // unit quantity then base quantity, in this order.
        String logMsg = String.format(logStr, deliverqtydown, deliverbaseqtydown, deliverqtyup, deliverbaseqtyup);
        return entryLogMsg + logMsg;
    }
}
