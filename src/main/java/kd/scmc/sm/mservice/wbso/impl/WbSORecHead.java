/*
 * Header-level received writeback to sales orders, also with writeback type AR. It shares
 * genWbRecHeadBill with WbSOPreRecHead but passes false. Its selector omits prereceiptamount, so
 * receiptamount is the only header amount loaded besides the total.
 */
package kd.scmc.sm.mservice.wbso.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.mservice.wbso.WbSoService;
import kd.scmc.sm.mservice.wbso.WriteBackFlowService;
import kd.scmc.sm.mservice.wbso.pojo.WbSoParam;

public class WbSORecHead extends WbSoService {

    public WbSORecHead() {
        this.wbBillType="AR";
    }

    /**
     * 获取对应归属单据查询字段
     */

    @Override
    protected String getSelectFields() {
        // Differs from WbSOPreRecHead's selector only by leaving out prereceiptamount.
        List<String> selectors = Arrays.asList(
                "id","billno","totalallamount","receiptamount","billentry.id","billentry.seq"
                ,"billentry.entrysettleorg");
        return String.join(",", selectors);
    }

    @Override
    protected List<String> checkParam(List<WbSoParam> params) {
        return defaultParamCheck(params);
    }

    @Override
    protected DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> paramMap, DynamicObject[] beforeBills, WriteBackFlowService writeBackFlowService) {
        // Flag false here, versus true in WbSOPreRecHead.
        return genWbRecHeadBill(paramMap,beforeBills,false,writeBackFlowService);
    }

}
