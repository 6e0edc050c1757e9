/*
 * Header-level pre-received writeback to sales orders, with writeback type AR. The bill logic
 * lives in the inherited genWbRecHeadBill. This class passes true as its flag where WbSORecHead
 * passes false, and it also selects prereceiptamount.
 */
package kd.scmc.sm.mservice.wbso.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.mservice.wbso.WbSoService;
import kd.scmc.sm.mservice.wbso.WriteBackFlowService;
import kd.scmc.sm.mservice.wbso.pojo.WbSoParam;

/**
 * 预收写单服务接口实现
 */
public class WbSOPreRecHead extends WbSoService {

    public WbSOPreRecHead() {
        this.wbBillType="AR";
    }

    /**
     * 获取对应归属单据查询字段
     */

    @Override
    protected String getSelectFields() {
        // Selects header amounts, including prereceiptamount, plus row id, seq and settle org.
        List<String> selectors = Arrays.asList(
                "id","billno","totalallamount","prereceiptamount","receiptamount","billentry.id","billentry.seq"
                ,"billentry.entrysettleorg");
        return String.join(",", selectors);
    }

    @Override
    protected List<String> checkParam(List<WbSoParam> params) {
        return defaultParamCheck(params);
    }

    @Override
    protected DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> paramMap, DynamicObject[] beforeBills, WriteBackFlowService writeBackFlowService) {
        // Delegates with flag true, passing the map, bills and flow service straight through.
        return genWbRecHeadBill(paramMap,beforeBills,true,writeBackFlowService);
    }

}
