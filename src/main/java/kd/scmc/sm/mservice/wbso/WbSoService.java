/*
 * Writes amounts received, prepaid or recognised elsewhere back onto sales orders ("sm_salorder")
 * and records the flows that result. doWbExecute turns the raw maps into WbSoParam objects and
 * lets the subclass check them. It then groups them by the order entry they target and handles the
 * affected orders in batches of 100 under distributed locks: load, let the subclass edit through
 * genWbBill, save, persist tax records marked dirty, then run the dimension allocation. The field
 * wbBillType decides in several helpers whether the AR or the receipt ids of each param are used;
 * when it is null, the param's settle relation decides instead. taxRecordMap and
 * writeBackTaxFlowService are per-instance state that subclass code fills and reads during
 * genWbBill, so concurrent executions on one instance would share them.
 */
package kd.scmc.sm.mservice.wbso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.ext.scmc.taxc.TaxCalcTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.LockHelper;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.msbd.business.helper.tracingtax.ScmTracingTaxHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.mservice.wbso.pojo.WbSoParam;
import kd.scmc.sm.mservice.wbso.pojo.WriteBackEntryKey;
import kd.scmc.sm.util.CommonUtils;

/**
 * Subclasses supply getSelectFields, checkParam and genWbBill; this class owns batching, locking,
 * saving, logging and the allocation step that follows genWbBill.
 */
public abstract class WbSoService {

    /**
     * Static, so every instance and subclass writes to the same "sm" track log; startInfo and
     * endInfo bracket each doWbExecute call.
     */
    protected static final TrackLogService trackLog = new TrackLogService(WbSoService.class, "sm");
    //传入的应收/收款标识
    protected String wbBillType;
    /**
     * Used only by updateTax, whose failures are logged here at info level and otherwise
     * swallowed.
     */
    private static final Log log = LogFactory.getLog("WbSoService");

    /**
     * 税金流水记录的承载对象：记录对象与是否变更标识，在逻辑处理过程中放入此处，由Service持有
     */
    protected Map<Long,TaxRecordWrapper> taxRecordMap = new HashMap<>();
    /**
     * 回写过程中需要记录税费流水信息
     */
    protected WriteBackTaxFlowService writeBackTaxFlowService;

    /**
     * 子类覆写此方法，表示是否需要更新税金流水
     */
    protected boolean needUpdateTax(WbSoParam param) {
        // The default keeps updateTax from touching any tax record; a subclass returns true for
        // the params whose write-back should split or roll back tax records.
        return false;
    }

    /**
     * Stamps a param's leaf data so invokeRecPayWriteBackAllocate can pick it up later: the entry
     * id goes under the key the WriteBackEntryKey supplies, plus the three flags that choose the
     * allocation group. The map is changed in place, so the caller must pass the param's own leaf
     * data, as genWbRecHeadBill does.
     */
    protected void fillDimAllocateParams(Map<String, Object> leafData, WriteBackEntryKey entryKey,
        Object entryId, boolean isPrePay, boolean alreadyWrittenBack) {
        leafData.put(entryKey.getEntryIdKey(), entryId);
        leafData.put("isPrePay", isPrePay);
        leafData.put("writeBackEntryKey", entryKey.getEntryKey());
        leafData.put("alreadyWrittenBack", alreadyWrittenBack);
    }

    /** Builds the callback that records write-back flows produced by the dimension allocation. */
    private RecPayWriteBackHelper.FlowRecordCallback buildFlowCallback(WriteBackFlowService writeBackFlowService) {
        // Each allocation record fills the one shared flow service, always under bill sign
        // "sm_salorder", and calls build with the record's own scene.
        return r -> writeBackFlowService
            .setBillSign("sm_salorder")
            .setEntrySign(r.getEntrySign())
            .setBillid(r.getBillId())
            .setBillNumber(r.getBillNumber())
            .setBillEntryId(r.getEntryId())
            .setBillSeq(r.getBillSeq())
            .setField(r.getField())
            .setFlow(r.getFlow())
            .setSettleOrgId(r.getSettleOrgId())
            .build(r.getScene());
    }

    /**
     * 获取源头单据字段
     */
    protected abstract String getSelectFields();

    /**
     * 回写参数校验
     */
    protected abstract List<String> checkParam(List<WbSoParam> param);

    /**
     * 生成回写数据
     *
     * @return 编辑后需要保存的数据
     */
    protected abstract DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> paramMap,
                                                 DynamicObject[] beforeBills,
                                                 WriteBackFlowService writeBackFlowService);

    /**
     * 执行回写并组装返回参数
     */
    public Map<String, Object> doWbExecute(List<Map<String, Object>> param) throws Exception {

        // The raw request is logged before conversion, so a failing transForm2EntityList still
        // leaves the input in the track log.
        trackLog.startInfo(String.valueOf(param));

        Map<String, Object> returnMap = new HashMap<>(4);
        // Starts true and turns false only when checkParam reports errors; the valid params are
        // still written back in that case.
        Boolean isAllSuccess = true;
        List<String> errorMsgList = new ArrayList<>(8);
        // Both services are closed when the method exits, normally or by exception. The tax flow
        // service is also put in the field so subclass code in genWbBill can reach it.
        try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance();
             WriteBackTaxFlowService taxFlowService = WriteBackTaxFlowService.createInstance()) {
            writeBackTaxFlowService = taxFlowService;//修改成员变量，子类中需要使用

            try {
                List<WbSoParam> wbSoParamList = WbSoParam.transForm2EntityList(param);
                List<Map<String, Object>> beforeBillInfo = new ArrayList<>(8);
                List<Map<String, Object>> afterBillInfo = new ArrayList<>(8);
                // checkParam replaces the empty list. defaultParamCheck removes each rejected
                // param from wbSoParamList, so only valid params are grouped and written below.
                errorMsgList = checkParam(wbSoParamList);
                if (errorMsgList != null && errorMsgList.size() > 0) {
                    isAllSuccess = false;
                    trackLog.error("errorMsgList:" + errorMsgList);
                }
                // If every param was rejected, all batches are skipped and the method returns
                // isAllSuccess false with the messages.
                if (wbSoParamList.size() > 0) {
                    //按照明细主键进行分组（因为存在一个明细多个入库单、退货单的情况）
                    Map<Long, List<WbSoParam>> paramMap = getEntityMap(wbSoParamList, "ENTRY");
                    // The ids follow the same AR/receipt choice as the entry grouping, so every
                    // list in paramMap belongs to an order in this set.
                    Set<Long> idSet = getBillIdSet(wbSoParamList);

                    // 将单据id进行分批处理,每批次100单
                    List<List<Long>> partition = CommonUtils.partition(new ArrayList<>(idSet), 100);
                    if (partition != null && partition.size() > 0) {
                        for (List<Long> idList : partition) {
                            // 分布式锁
                            List<DLock> lockList = LockHelper.createDLocks(getLockKeys(idList), true);
                            try {
                                // Waits, up to the 60000 timeout, for every lock of the batch; the
                                // finally below unlocks them whatever happens.
                                LockHelper.tryDLocks(lockList, 60000);
                                // Loads only the fields named by getSelectFields and yields null
                                // when that list is empty.
                                DynamicObject[] beforeBills = getSrcBill(idList);
                                beforeBillInfo.addAll(getBillLogInfo(beforeBills));

                                // The subclass edits the loaded orders and fills leaf data for
                                // allocation; only the bills it returns are saved.
                                DynamicObject[] afterBills = genWbBill(paramMap, beforeBills, writeBackFlowService);
                                afterBillInfo.addAll(getBillLogInfo(afterBills));

                                if (afterBills != null && afterBills.length > 0) {
                                    // Skipped when the subclass returns null or an empty array.
                                    SaveServiceHelper.update(afterBills);
                                }
                                // Persists only the tax records marked dirty during genWbBill, for
                                // example by updateTax; clearing afterwards stops the next batch
                                // from saving them again.
                                ScmTracingTaxHelper.saveDirtyTaxRecords(taxRecordMap);
                                taxRecordMap.clear();//清理内存
                                // Must run after genWbBill, because it reads the leaf data that
                                // genWbBill filled through fillDimAllocateParams. Only the params of
                                // this batch's bills are allocated.
                                Map<Long, List<WbSoParam>> batchParamMap = new HashMap<>(paramMap);
                                // For example, with batch ids {1,2}, an entry group whose params
                                // point to order 3 is dropped and a group pointing to order 1
                                // stays, so no param is allocated in two batches.
                                batchParamMap.values().removeIf(params -> Collections.disjoint(idList, getBillIdSet(params)));
                                invokeRecPayWriteBackAllocate("sm_salorder", batchParamMap, writeBackFlowService);
                            } finally {
                                // Runs even when genWbBill, the save or the allocation throws.
                                releaseLock(lockList);
                            }
                        }
                    }
                }

                // The returned keys are isAllSuccess (Boolean) and errorMsg (the checkParam list,
                // which may be null).
                returnMap.put("isAllSuccess", isAllSuccess);
                returnMap.put("errorMsg", errorMsgList);
                trackLog.endInfo("wbso result:" + returnMap + "\nbeforeBills: " + beforeBillInfo + "\nafterBills: " + afterBillInfo);
                return returnMap;
            } catch (Exception e) {
                // The stack trace is written into the track log as text because the exception
                // itself is rethrown wrapped.
                String stackTrace = Arrays.toString(e.getStackTrace());
                trackLog.error(e.getMessage() + stackTrace);
                // Marks the shared flow service as failed before try-with-resources closes it; the
                // wrapped exception then reaches the caller.
                writeBackFlowService.fail();
                throw new Exception(e);
            }
        }
    }

    private List<Map<String, Object>> getBillLogInfo(DynamicObject[] bills) {
        // A null array gives null rather than an empty list.
        if (bills == null) {
            return null;
        }

        // Builds one flat map per bill for the before/after log: id, billno, every header amount
        // or quantity property, and each entry's amounts and quantities with the 1-based row
        // number appended. For example, field "amount" of the second row becomes "amount2".
        List<Map<String, Object>> list = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Map<String, Object> propMap = new HashMap<>(8);
            propMap.put("id", bill.getPkValue());
            propMap.put("billno", bill.getString("billno"));
            DataEntityPropertyCollection propCol = bill.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : propCol) {
                if (prop instanceof AmountProp || prop instanceof QtyProp) {
                    propMap.put(prop.getName(), bill.getBigDecimal(prop.getName()));
                }
                if (prop instanceof EntryProp) {
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(prop.getName());
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        DataEntityPropertyCollection entryPropCol = entry.getDataEntityType().getProperties();
                        for (IDataEntityProperty entryProp : entryPropCol) {
                            if (entryProp instanceof AmountProp || entryProp instanceof QtyProp) {
                                propMap.put(entryProp.getName() + (i + 1), entry.getBigDecimal(entryProp.getName()));
                            }
                        }
                    }
                }
            }
            list.add(propMap);
        }
        return list;
    }

    /**
     * 返回核心单据ID
     */
    private Set<Long> getBillIdSet(List<WbSoParam> wbSoParamList) {
        // Collects the order header ids that the params point at; duplicates collapse, so three
        // params on one order yield one id.
        Set<Long> ids = new HashSet<>(8);
        for (WbSoParam param : wbSoParamList) {
            // 获得应收和收款标识
            if(this.wbBillType != null){
                if("AR".equals(this.wbBillType) || "CFM".equals(this.wbBillType)){
                    ids.add(param.getArMainBillID());
                }
                if("REC".equals(this.wbBillType)){
                    ids.add(param.getRecMainBillID());
                }
            }else{
                // Without wbBillType, a settle relation of "recpaysettle", "recclearing" or empty
                // means receipt; any other relation means AR.
                if("recpaysettle".equals(param.getSettleRelation()) || "recclearing".equals(param.getSettleRelation()) || StringUtils.isEmpty(param.getSettleRelation())){
                    ids.add(param.getRecMainBillID());
                }else{
                    ids.add(param.getArMainBillID());
                }
            }
        }
        return ids;
    }

    /**
     * 获取分布式锁key
     *
     * @param keyList 单据id组合
     */
    private Set<String> getLockKeys(List<Long> keyList) {
        // A null or empty list gives an empty set, so no lock is created.
        Set<String> set = new HashSet<>(8);
        if (CommonUtils.isNull(keyList)) {
            return set;
        }

        for (Long id : keyList) {
            set.add("WbSoService_" + id);
        }
        return set;
    }

    /**
     * 释放分布式锁
     */
    private void releaseLock(List<DLock> dlockList) {
        // A null list is ignored; otherwise every lock in it is unlocked.
        if (dlockList == null) {
            return;
        }
        for (DLock dLock : dlockList) {
            dLock.unlock();
        }
    }

    /**
     * 核心单据明细ID相同的回写数据进行分类
     *
     * @param position      回写级别（"HEAD"：主单级别；"ENTRY"：明细级别；）
     */
    public Map<Long, List<WbSoParam>> getEntityMap(List<WbSoParam> wbSoParamList, String position) {
        // 同一个明细会有多条入库信息或回写信息
        Map<Long, List<WbSoParam>> map = new HashMap<Long, List<WbSoParam>>(wbSoParamList.size());
        // Groups params by order id ("HEAD") or order entry id ("ENTRY"), using the same
        // AR/receipt choice as getBillIdSet; params that share an id land in one list in input
        // order. For example, two params on entry 501 and one on entry 502 give {501:[p1,p2],
        // 502:[p3]}.
        Long id = 0L;
        for (WbSoParam param : wbSoParamList) {
            if(this.wbBillType != null){
                if("AR".equals(this.wbBillType) || "CFM".equals(this.wbBillType)){
                    if ("HEAD".equals(position)) {
                        id = param.getArMainBillID();
                    }
                    if ("ENTRY".equals(position)) {
                        id = param.getArMainBillEntryID();
                    }
                }
                if("REC".equals(this.wbBillType)){
                    if ("HEAD".equals(position)) {
                        id = param.getRecMainBillID();
                    }
                    if ("ENTRY".equals(position)) {
                        id = param.getRecMainBillEntryID();
                    }
                }
            }else{
                if("recpaysettle".equals(param.getSettleRelation()) || "recclearing".equals(param.getSettleRelation()) || StringUtils.isEmpty(param.getSettleRelation())){
                    if ("HEAD".equals(position)) {
                        id = param.getRecMainBillID();
                    }
                    if ("ENTRY".equals(position)) {
                        id = param.getRecMainBillEntryID();
                    }
                }else{
                    if ("HEAD".equals(position)) {
                        id = param.getArMainBillID();
                    }
                    if ("ENTRY".equals(position)) {
                        id = param.getArMainBillEntryID();
                    }
                }
            }
            // The first param for an id creates its list; later ones are appended.
            if (map.get(id) == null) {
                List<WbSoParam> list = new ArrayList<>(8);
                list.add(param);
                map.put(id, list);
            } else {
                map.get(id).add(param);
            }

        }

        return map;
    }

    /**
     * 根据入参ID集合获取源头单
     */
    private DynamicObject[] getSrcBill(List<Long> mainBillId) {
        // Null ids or an empty field list return null instead of querying.
        if (mainBillId == null || StringUtils.isEmpty(getSelectFields())) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "in", mainBillId);
        // Loads sm_salorder bills by id with the subclass's field list; ids that are not found are
        // simply absent from the array.
        return BusinessDataServiceHelper.load("sm_salorder", getSelectFields(), new QFilter[]{idFilter}, null);
    }

    /**
     * 默认的回写参数校验（子类可覆盖）
     */
    protected List<String> defaultParamCheck(List<WbSoParam> params) {
        // Checks each param and removes the invalid ones from the given list through the iterator.
        // The list must therefore be mutable, and the caller keeps only the survivors. A null list
        // yields one error and removes nothing.
        List<String> errorList = new ArrayList<>(8);

        if (params == null) {
            errorList.add(ResManager.loadKDString("请求参数不能为空。", "WbSoService_12", "scmc-sm-mservice", new Object[0]));
            return errorList;
        }

        for (Iterator<WbSoParam> iterator = params.iterator(); iterator.hasNext();) {
            Boolean isError = false;
            WbSoParam param = iterator.next();

            Long soid = null;
            String mainBillEntity = null;
            // The id and entity type are picked by the same AR/receipt rule as getBillIdSet, so
            // validation checks exactly the ids that will be loaded.
            if(this.wbBillType != null){
                if("AR".equals(this.wbBillType) || "CFM".equals(this.wbBillType)){
                    soid = param.getArMainBillID();
                    mainBillEntity = param.getArMainBillEntity();
                }
                if("REC".equals(this.wbBillType)){
                    soid = param.getRecMainBillID();
                    mainBillEntity = param.getRecMainBillEntity();
                }
            }else{
                if("recpaysettle".equals(param.getSettleRelation()) || "recclearing".equals(param.getSettleRelation()) || StringUtils.isEmpty(param.getSettleRelation())){
                    soid = param.getRecMainBillID();
                    mainBillEntity = param.getRecMainBillEntity();
                }else{
                    soid = param.getArMainBillID();
                    mainBillEntity = param.getArMainBillEntity();
                }
            }

            // All checks run before the removal, so one param can add several messages.
            if (soid == null) {
                errorList.add(ResManager.loadKDString("核心单据ID不能为空。", "WbSoService_13", "scmc-sm-mservice", new Object[0]));
                isError = true;
            }

            String soidStr = ResManager.loadKDString("核心单据ID：", "WbSoService_14", "scmc-sm-mservice", new Object[0]);

            // A missing entity type fails here too, because null never equals "sm_salorder"; the
            // message shows the id, which prints as "null" when it is absent.
            if (!"sm_salorder".equals(mainBillEntity)) {
                String errorMsg = ResManager.loadKDString("请检查单据核心单据类型是否为“销售订单”。", "WbSoService_15", "scmc-sm-mservice", new Object[0]);
                errorList.add(soidStr + soid + " " + errorMsg);
                isError = true;
            }
            // 如果结算关系的值不为空,那么内部客户标识不能为空
            if(StringUtils.isNotEmpty(param.getSettleRelation()) && param.getInternalAsst() == null){
                String errorMsg = ResManager.loadKDString("单据内部客商标识不能为空。", "WbSoService_16", "scmc-sm-mservice", new Object[0]);
                errorList.add(soidStr + soid + " " + errorMsg);
                isError = true;
            }

            if (isError) {
                iterator.remove();
            }

        }
        return errorList;
    }

    /**
     * 更新明细累计金额等字段
     */

    protected Map<String, Object> CalcArWbData(List<WbSoParam> paramMapList, DynamicObject entrysettleorg, BigDecimal BaseQty, BigDecimal Amount) {
        // Starts from the passed BaseQty and Amount and adds the write-back quantity and amount of
        // each param whose settle org equals the entry's settle org. isNeedWB reports whether any
        // matching param carries a non-zero quantity or amount. For example, a start of 10 and
        // 100, with params (org 1, qty 2, amt 20) and (org 2, qty 5, amt 50) on an org-1 entry,
        // gives wbQty 12, wbAmount 120 and isNeedWB true.
        Map<String, Object> wbData = new HashMap<>(8);
        Boolean isNeedWB = false;
        for (WbSoParam param : paramMapList) {
            Long arsettleorgid = param.getSettleOrgID();
            BigDecimal wbbaseqty = param.getWbBaseQty() ;
            BigDecimal wbamount = param.getWbAmount() ;
            // entrysettleorg must be non-null; params of other orgs are ignored.
            if (entrysettleorg.getPkValue().equals(arsettleorgid)) {
                if ((wbbaseqty != null && BigDecimalUtil.isNotZero(wbbaseqty))
                        || (wbamount != null && BigDecimalUtil.isNotZero(wbamount))) {
                    isNeedWB = true;
                }

                // A null quantity or amount adds nothing and does not set isNeedWB either.
                if (wbbaseqty != null) {
                    BaseQty = BaseQty.add(wbbaseqty);
                }
                if (wbamount != null) {
                    Amount = Amount.add(wbamount);
                }
            }
        }
        wbData.put("isNeedWB", isNeedWB);
        wbData.put("wbQty", BaseQty);
        wbData.put("wbAmount", Amount);
        return wbData;
    }

    /**
     * 更新回写主单字段：预收账款、收款
     */
    protected DynamicObject[] genWbRecHeadBill(Map<Long, List<WbSoParam>> paramMap, DynamicObject[] beforeBills, boolean isPreRec, WriteBackFlowService writeBackFlowService) {
        // Adds each matching param's write-back amount onto the header's receiptamount, and onto
        // prereceiptamount when isPreRec is set; an entry matches when its settle org equals the
        // param's. Returns the same array, edited in place.
        if (beforeBills == null || paramMap == null) {
            return null;
        }
        for (DynamicObject bill : beforeBills) {
            BigDecimal totalallamount = bill.getBigDecimal("totalallamount");
            // When isPreRec is false, the prereceipt field is never read or written and no flow is
            // recorded for it.
            BigDecimal prereceiptamount = BigDecimal.ZERO ;
            if(isPreRec){
                prereceiptamount = bill.getBigDecimal("prereceiptamount");
            }
            BigDecimal receiptamount = bill.getBigDecimal("receiptamount");
            // 记录原值
            BigDecimal oldPreRecAmount = prereceiptamount;
            BigDecimal oldRecAmount = receiptamount;

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            String scene = "";
            Long settleOrgID = 0L;
            Long billID = (Long) bill.getPkValue();
            String billNumber = bill.getString("billno");
            for (DynamicObject entry : entrys) {
                // Params were grouped by entry id, so the entry pk picks up every param aimed at
                // this row; rows without params add nothing.
                List<WbSoParam> paramList = paramMap.get(entry.getPkValue());
                DynamicObject entrysettleorg = entry.getDynamicObject("entrysettleorg");
                if (paramList != null) {
                    // Scene and settle org for the header flows come from the first param of the
                    // last entry that had params; 0 stands for no settle org.
                    scene = paramList.get(0).getScene();
                    settleOrgID = paramList.get(0).getSettleOrgID() == null ? 0L : paramList.get(0).getSettleOrgID();
                    for (WbSoParam param : paramList) {
                        // 结算组织相同才执行回写
                        Boolean isOrgSame = entrysettleorg != null && entrysettleorg.getPkValue().equals(param.getSettleOrgID());
                        if (isOrgSame) {
                            if(isPreRec){
                                prereceiptamount = prereceiptamount.add(param.getWbAmount());
                            }
                            receiptamount = receiptamount.add(param.getWbAmount());

                            // Marks the param for allocation (BILL_ENTRY key, not yet written
                            // back) so the allocation step after genWbBill includes it.
                            fillDimAllocateParams(param.getLeafData(), WriteBackEntryKey.BILL_ENTRY,
                                entry.getPkValue(), isPreRec, false);
                        }
                    }
                }
                
            }
            String field = ResManager.loadKDString("价税合计", "WbSoService_7", "scmc-sm-mservice", new Object[0]);
            if(isPreRec){
                bill.set("prereceiptamount", prereceiptamount);
                // Recorded for each bill even when the flow is zero; the entry sign is empty
                // because the field sits on the header.
                writeBackFlowService.setBillSign("sm_salorder")
                        .setEntrySign("")
                        .setBillid(billID)
                        .setBillNumber(billNumber)
                        .setField("prereceiptamount")
                        .setFlow(prereceiptamount.subtract(oldPreRecAmount))
                        .setSettleOrgId(settleOrgID).build(scene);

                String field1 = ResManager.loadKDString("已预收金额", "WbSoService_10", "scmc-sm-mservice", new Object[0]);
                
                // Warns if the prepaid total turns negative or exceeds the price-tax total.
                setWarnLog(billNumber, null, field1, prereceiptamount, field, totalallamount);
            }

            // receiptamount is written and its flow recorded for both kinds of call.
            bill.set("receiptamount", receiptamount);
            writeBackFlowService.setBillSign("sm_salorder")
                    .setEntrySign("")
                    .setBillid(billID)
                    .setBillNumber(billNumber)
                    .setField("receiptamount")
                    .setFlow(receiptamount.subtract(oldRecAmount))
                    .setSettleOrgId(settleOrgID).build(scene);
            String field2 = ResManager.loadKDString("已收金额", "WbSoService_11", "scmc-sm-mservice", new Object[0]);
            setWarnLog(billNumber, null, field2, receiptamount, field, totalallamount);
        }
        return beforeBills;
    }

    protected boolean isNull(Long id) {
        // Treats 0 like null, matching how settleOrgID defaults to 0 above.
        return id == null || id.equals(0L);
    }

    protected void setWarnLog(String billNo, String seq, String field1, BigDecimal bigDecimal1, String field2, BigDecimal bigDecimal2) {
        // Only warns and never blocks: it logs when bigDecimal1 is negative and, separately, when
        // it exceeds bigDecimal2. If either value is null, both checks are skipped.
        if (bigDecimal1 == null || bigDecimal2 == null) {
            return;
        }

        // With a row seq the message names the row; otherwise it names only the bill number.
        if (!StringUtils.isEmpty(seq)) {

            if (bigDecimal1.compareTo(BigDecimal.ZERO) < 0) {
                String notice = ResManager.loadKDString("单据（编号：%1$s）的第%2$s行的%3$s%4$s小于0，请注意。",
                        "WbSoService_0", "scmc-sm-mservice", new Object[0]);
                trackLog.warn(String.format(notice, billNo, seq, field1, bigDecimal1.toString()));
            }
            if (bigDecimal1.compareTo(bigDecimal2) > 0) {
                String notice = ResManager.loadKDString("单据（编号：%1$s）的第%2$s行的%3$s%4$s大于%5$s%6$s，请注意。",
                        "WbSoService_1", "scmc-sm-mservice", new Object[0]);
                trackLog.warn(String.format(notice, billNo, seq, field1, bigDecimal1.toString(), field2, bigDecimal2.toString()));
            }

        } else {

            if (bigDecimal1.compareTo(BigDecimal.ZERO) < 0) {
                String notice = ResManager.loadKDString("单据（编号：%1$s）的%2$s%3$s小于0，请注意。",
                        "WbSoService_2", "scmc-sm-mservice", new Object[0]);
                trackLog.warn(String.format(notice, billNo, field1, bigDecimal1.toString()));
            }

            if (bigDecimal1.compareTo(bigDecimal2) > 0) {
                String notice = ResManager.loadKDString("单据（编号：%1$s）的%2$s%3$s大于%4$s%5$s，请注意。",
                        "WbSoService_3", "scmc-sm-mservice", new Object[0]);
                trackLog.warn(String.format(notice, billNo, field1, bigDecimal1.toString(), field2, bigDecimal2.toString()));
            }
        }
    }
    /**
     * 附加更新税金流水信息，异常只记录日志，不影响回写主流程
     */

    public void updateTax(List<WbSoParam> params) {
        // Must run while taxRecordMap is filled and before doWbExecute saves and clears it, since
        // only records marked dirty by then are saved.
        try{
            String taxCalcTypeKey = this.getTaxCalcType_key();
            // With no tax records for this batch, there is nothing to split or roll back.
            if (taxRecordMap == null || taxRecordMap.isEmpty()) {
                return;
            }
            for (WbSoParam param : params) {
                // 是否更新由子类决定
                if (!needUpdateTax(param)) {
                    continue;
                }
                // 回写金额为零的数据跳过
                BigDecimal Amount =param.getWbAmount();
                // A zero or null amount leaves the tax records alone; the sign of the amount picks
                // the operation below.
                if (Amount != null && Amount.compareTo(BigDecimal.ZERO) != 0) {

                    // 同步修改税金流水
                    Long entryId = this.getEntryIdForTax(param);//只有明细维度才进行税金表附加更新

                    // Only an entry-level id can find a wrapper, because taxRecordMap is keyed by
                    // entry id; 0 means no entry.
                    if (entryId != null && entryId != 0) {

                        TaxRecordWrapper wrapper = taxRecordMap.get(entryId);
                        if (wrapper == null) {
                            continue;
                        }

                        DynamicObject taxRecord = wrapper.getTaxRecord();

                        // 收集所有 Y 流水中预扣类型的明细
                        List<Map<String, Object>> tradingTaxRecords = param.getTradingTaxRecord();
                        if (tradingTaxRecords == null || tradingTaxRecords.isEmpty()){
                            continue;
                        }
                        List<Map<String, Object>> allYEntries = new ArrayList<>();
                        // Gathers, across all trading tax records of the param, only the entries
                        // whose tax calc type equals TaxCalcTypeEnum.adv; null records and records
                        // without "tradingtaxentry" are skipped.
                        for (Map<String, Object> yRecord : tradingTaxRecords) {
                            if (yRecord == null){
                                continue;
                            }
                            List<Map<String, Object>> yEntries = (List<Map<String, Object>>) yRecord.get("tradingtaxentry");
                            if (yEntries == null || yEntries.isEmpty()){
                                continue;
                            }
                            
                            for (Map<String, Object> yEntry : yEntries) {
                                String yEntryTaxCalcType = (String) yEntry.get(taxCalcTypeKey);
                                if (TaxCalcTypeEnum.adv.name().equals(yEntryTaxCalcType)) {
                                    allYEntries.add(yEntry);
                                }
                            }
                        }
                        if(allYEntries.isEmpty()){
                            continue;                        
                        }

                        boolean changed;
                        // A positive amount splits the record against the gathered entries and a
                        // negative one rolls it back; the helper reports whether anything changed.
                        if ( Amount.compareTo(BigDecimal.ZERO) > 0) {
                            // 正对冲：执行 split
                            changed = ScmTracingTaxHelper.splitTaxRecord(taxRecord, allYEntries);
                        } else {
                            // 负对冲（红冲）：执行 rollback
                            changed = ScmTracingTaxHelper.rollbackTaxRecord(taxRecord, allYEntries);
                        }
                        // 执行成功后，标记该 taxRecord 为 dirty
                        if (changed) {
                            // saveDirtyTaxRecords in doWbExecute saves only wrappers marked dirty.
                            wrapper.markDirty();
                        }
                    }
                }

            }

        }catch (Exception e){
            // Any failure stops the loop for all remaining params but is only logged; the caller's
            // write-back carries on.
            log.info("更新税金失败: ",e);
        }
    }

    /**
     * 获取用于附加更新税金表的entryId。
     */
    private Long getEntryIdForTax(WbSoParam param) {
        // Makes the same choice as the ENTRY grouping in getEntityMap, and returns null when
        // wbBillType is set to anything other than AR, CFM or REC.
        String settleRelation = param.getSettleRelation();
        if (this.wbBillType != null) {
            if ("AR".equals(this.wbBillType) || "CFM".equals(this.wbBillType)) {
                return param.getArMainBillEntryID();
            }
            if ("REC".equals(this.wbBillType)) {
                return param.getRecMainBillEntryID();
            }
        } else {
            if ("recpaysettle".equals(settleRelation) ||
                "recclearing".equals(settleRelation) ||
                StringUtils.isEmpty(settleRelation)) {
                return param.getRecMainBillEntryID();
            } else {
                return param.getArMainBillEntryID();
            }
        }
        return null;
    }
    private String getTaxCalcType_key(){
        // Resolves to "taxcalctype", the key read from each trading tax entry map.
        String taxCalcTypeKey = "taxcalcype".replaceAll("cype", "type");
        return taxCalcTypeKey;
    }
    /**
     * 设置taxRecordMap，供updateTax使用。
     */
    public void setTaxRecordMap(Map<Long, TaxRecordWrapper> taxRecordMap) {
        // Replaces the map rather than filling it, so the save and clear in doWbExecute then act
        // on the caller's map.
        this.taxRecordMap = taxRecordMap;
    }

    /**
     * After the standard write-back, collects the dimension allocation parameters prepared in the
     * leaf data and hands them to {@link RecPayWriteBackHelper#writeBackAndAllocate}.
     */
    @SuppressWarnings("unchecked")
    private void invokeRecPayWriteBackAllocate(String entity, Map<Long, List<WbSoParam>> batchData, WriteBackFlowService writeBackFlowService) {
        // Turns each stamped param of the batch into one allocation request. A param is skipped
        // when its leaf data is null, when it has neither "recplanentryid" nor "billentryid", or
        // when any of the three flags is missing; the last case logs a warning.
        List<Map<String, Object>> allocateParams = new ArrayList<>();
        for (List<WbSoParam> paramList : batchData.values()) {
            for (WbSoParam param : paramList) {
                Map<String, Object> leafData = param.getLeafData();
                if (leafData == null) {
                    continue;
                }
                Long recPayPlanEntryId = getLongValue(leafData, "recplanentryid");
                Long matEntryId = getLongValue(leafData, "billentryid");
                if (recPayPlanEntryId == null && matEntryId == null) {
                    continue;
                }

                Boolean isPrePay = (Boolean) leafData.get("isPrePay");
                String writeBackEntryKey = (String) leafData.get("writeBackEntryKey");
                Boolean alreadyWrittenBack = (Boolean) leafData.get("alreadyWrittenBack");
                if (isPrePay == null || writeBackEntryKey == null || alreadyWrittenBack == null) {
                    trackLog.warn("dimension apportion param is incomplete, skipping: " + leafData);
                    continue;
                }

                Map<String, Object> allocateParam = new HashMap<>();
                String accessType = param.getAccessType();
                String settleRelation = param.getSettleRelation();

                // An accessType of "REC" or a receipt-type settle relation uses the receipt main
                // bill id; this choice reads the param's accessType rather than the instance's
                // wbBillType.
                if ("REC".equals(accessType) || "recclearing".equals(settleRelation)
                    || "recpaysettle".equals(settleRelation) || StringUtils.isEmpty(settleRelation)) {
                    allocateParam.put("mainbillid", param.getRecMainBillID());
                } else {
                    allocateParam.put("mainbillid", param.getArMainBillID());
                }

                // A payment-plan entry id takes precedence over the material entry id when both
                // are present.
                if (recPayPlanEntryId != null) {
                    allocateParam.put("mainbillentryid", recPayPlanEntryId);
                } else {
                    allocateParam.put("mainbillentryid", matEntryId);
                }

                allocateParam.put("amount", param.getWbAmount());
                // A null scene becomes "" and a null settle org becomes 0, so the helper always
                // gets values.
                allocateParam.put("scene", param.getScene() == null ? "" : param.getScene());
                allocateParam.put("settleorgid",
                    param.getSettleOrgID() == null ? 0L : param.getSettleOrgID());
                allocateParam.put("isPrePay", isPrePay);
                allocateParam.put("writeBackEntryKey", writeBackEntryKey);
                allocateParam.put("alreadyWrittenBack", alreadyWrittenBack);

                allocateParams.add(allocateParam);
            }
        }
        if (allocateParams.isEmpty()) {
            return;
        }

        groupAndExecute(entity, allocateParams, writeBackFlowService);
    }

    private void groupAndExecute(String entity,
        List<Map<String, Object>> allocateParams, WriteBackFlowService writeBackFlowService) {
        // Requests with equal isPrePay, entry key and alreadyWrittenBack share one group key,
        // those three joined by underscores, because each helper call takes them as single
        // arguments. The groups run in no defined order.
        Map<String, List<Map<String, Object>>> groups = allocateParams.stream()
            .collect(Collectors.groupingBy(p -> p.get("isPrePay") + "_" + p.get("writeBackEntryKey")
                + "_" + p.get("alreadyWrittenBack")));

        for (Map.Entry<String, List<Map<String, Object>>> entry : groups.entrySet()) {
            List<Map<String, Object>> groupParams = entry.getValue();
            if (groupParams.isEmpty()) {
                continue;
            }

            Map<String, Object> firstParam = groupParams.get(0);
            // Every member of a group has the same flags, so the first one stands for all.
            boolean isPrePay = (Boolean) firstParam.get("isPrePay");
            String writeBackEntryKey = (String) firstParam.get("writeBackEntryKey");
            boolean alreadyWrittenBack = (Boolean) firstParam.get("alreadyWrittenBack");
            try {
                RecPayWriteBackHelper.writeBackAndAllocate(entity, isPrePay, writeBackEntryKey,
                    alreadyWrittenBack, groupParams, buildFlowCallback(writeBackFlowService));
            } catch (Exception e) {
                trackLog.error("RecPay dimension write-back allocation failed: entity=" + entity
                    + ", isPrePay=" + isPrePay + ", writeBackEntryKey=" + writeBackEntryKey
                    + ", error=" + e.getMessage());
                // Rethrown after logging so the catch in doWbExecute marks the flow service
                // failed; groups after the failing one are not run.
                throw e;
            }
        }
    }

    private Long getLongValue(Map<String, Object> map, String key) {
        // Accepts a Long, any other Number (truncated, so 12.9 gives 12) or a numeric string ("42"
        // gives 42); anything else returns null.
        Object val = map.get(key);
        if (val == null) {
            return null;
        }
        if (val instanceof Long) {
            return (Long) val;
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        try {
            return Long.valueOf(val.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
