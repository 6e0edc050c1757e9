/*
 * Serves sales-management requests as plain maps and lists: current sale prices for materials,
 * sales orders and delivery notices found by number, customer, material or status, paged
 * pick-lists of organizations, customers, currencies, exchange-rate tables, line types, materials
 * and units, and bill and business types. The pick-lists chain by id: a bill type id feeds
 * queryBizTypes, a business type id feeds queryLineTypeList and the material queries, and the
 * masterId a material query returns feeds queryUnitList. pushOrderToDeliverNotice converts
 * audited, open orders into delivery notices, applies overrides, then saves, submits or audits
 * them. createDefaultOrder returns a completed but unsaved order.
 */
package kd.scmc.sm.mservice;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.MaterialHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.SalOrderBillHelper;

/**
 * 销售管理AI服务实现
 */
public class SalAIServiceImpl implements SalAIService {

    private static final Log log = LogFactory.getLog(SalAIServiceImpl.class);

    // 实体标识
    private static final String ENTITY_PRICELIST = "sm_salepricelist";
    /**
     * Entity keys shared across the class; the order push converts ENTITY_SALORDER records into
     * ENTITY_DELIVERNOTICE records, and the price query reads ENTITY_PRICELIST.
     */
    private static final String ENTITY_QUOTATION = "sm_quotationbill";
    private static final String ENTITY_SALORDER = "sm_salorder";
    private static final String ENTITY_DELIVERNOTICE = "sm_delivernotice";
    private static final String ENTITY_CUSTOMER = "bd_customer";
    private static final String ENTITY_SALMATERIAL = "bd_materialsalinfo";
    private static final String ENTITY_MATERIAL = "bd_material";

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance; the same
     * yyyy-MM-dd pattern formats every outgoing date and parses the bizDate of createDefaultOrder,
     * and being lenient by default it rolls an out-of-range day forward instead of rejecting it.
     */
    private static final ThreadLocal<SimpleDateFormat> SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * Returns one map per price row valid now for the given organization, customer and materials,
     * most recently effective first. An empty or null material set returns an empty list before
     * any query runs; a null orgId or customerId is passed into its filter unchanged. Each row
     * becomes one map through buildPriceDTO with no grouping, so a price list that contributes
     * several rows appears several times.
     */
    @Override
    public List<Map<String, Object>> querySalePrice(Long orgId, Long customerId, Set<Long> materialIds) {
        if (materialIds == null || materialIds.isEmpty()) {
            log.warn("querySalePrice: materialIds为空");
            return Collections.emptyList();
        }

        // 将查询入参写入日志，方便后续排查
        log.info("批量查询销售价格, orgId={}, customerId={}, materialIds数量={}",
                orgId, customerId, materialIds.size());

        // One instant bounds both ends, so a list is kept only when effectdate is at or before now
        // and expirydate at or after it, with both comparisons seeing the same moment.
        Date today = new Date();

        // 构建过滤条件
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", "=", "C"));           // 已审核
        filters.add(new QFilter("enable", "=", "1"));            // 已启用
        filters.add(new QFilter("effectdate", "<=", today));
        filters.add(new QFilter("expirydate", ">=", today));
        // The filters are combined with AND, so a list must satisfy every one: audited, enabled,
        // in date, for this organization, naming this customer and holding at least one of the
        // requested materials.
        filters.add(new QFilter("priceentryentity.material", "in", materialIds));
        filters.add(new QFilter("customerentryentity.customer", "=", customerId));
        filters.add(new QFilter("org", "=", orgId));

        // 查询字段
        String selectFields = "id,name,effectdate,expirydate,applycustomer,"
            + "currency.number as currencyNumber,currency.name as currencyName,"
            + "priceentryentity.id as entryId,"
            + "priceentryentity.material.masterid.number as matNumber,"
            + "priceentryentity.material.masterid.name as matName,"
            + "priceentryentity.price as price,"
            + "priceentryentity.priceandtax as priceandtax,"
            + "priceentryentity.taxrateid as taxrateid,"
            + "priceentryentity.taxrateid.number as taxrateNumber,"
            + "priceentryentity.taxrateid.name as taxrateName,"
            + "priceentryentity.unit.number as unitNumber,"
            + "customerentryentity.customer as custId,"
            + "customerentryentity.customer.number as custNumber,"
            + "customerentryentity.customergroup as custGroupId";

        // The aliases after "as" are the keys buildPriceDTO reads, so renaming an alias in the
        // select string means renaming it there as well; sorting by effectdate descending puts the
        // newest list first.
        DynamicObjectCollection rows = QueryServiceHelper.query(
            ENTITY_PRICELIST,
            selectFields,
            filters.toArray(new QFilter[0]),
            "effectdate desc");

        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> results = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            results.add(buildPriceDTO(row));
        }

        // 输出出参结果
        log.info("批量查询销售价格完成, 返回记录数={}", results.size());
        return results;
    }

    // ==================== 私有方法 ====================

    private Map<String, Object> buildPriceDTO(DynamicObject row) {
        // Copies one flat query row into a response map keyed by the names callers see, reading
        // each value by the alias defined in the select string of querySalePrice; a missing date
        // stays null instead of being formatted, and dates lose their time part when rendered as
        // yyyy-MM-dd.
        Map<String, Object> dto = new HashMap<>();
        dto.put("materialNumber", row.getString("matNumber"));
        dto.put("materialName", row.getString("matName"));
        dto.put("price", row.getBigDecimal("price"));
        dto.put("priceandtax", row.getBigDecimal("priceandtax"));
        dto.put("taxrateid", row.getBigDecimal("taxrateid"));
        dto.put("taxrateNumber", row.getString("taxrateNumber"));
        dto.put("taxrateName", row.getString("taxrateName"));
        dto.put("unitNumber", row.getString("unitNumber"));
        dto.put("priceListId", row.getLong("id"));
        dto.put("priceListName", row.getString("name"));
        dto.put("currencyNumber", row.getString("currencyNumber"));
        dto.put("currencyName", row.getString("currencyName"));
        dto.put("effectDate", row.getDate("effectdate") != null ? SDF.get().format(row.getDate("effectdate")) : null);
        dto.put("expiryDate", row.getDate("expirydate") != null ? SDF.get().format(row.getDate("expirydate")) : null);
        return dto;
    }



    /**
     * Runs each parameter map as an independent push and returns one result map per request in
     * input order, so a request that reports failure does not stop later ones. An exception thrown
     * inside a request is not caught here and ends the whole batch.
     */
    @Override
    public List<Map<String, Object>> pushOrderToDeliverNotice(
            List<Map<String, Object>> paramList) {

        List<Map<String, Object>> resultList = new ArrayList<>(16);

        for (Map<String, Object> param : paramList) {
            Map<String, Object> result = executePushOrderToDeliverNotice(param);
            resultList.add(result);
        }

        return resultList;
    }

    /**
     * 执行单个订单的下推操作
     */
    private Map<String, Object> executePushOrderToDeliverNotice(Map<String, Object> param) {
        // Pushes the listed orders one at a time and returns a map with success and message plus,
        // on success, targetBillCount, targetBills, sourceOrderIds and optional warnings. Expected
        // keys: orderIds, optional ruleId, targetAction (push, save, submit or audit, default
        // audit), billOverrides for header fields and entryLocators for entry fields. On the first
        // failure it returns at once; orders handled before that keep their results, and their
        // notice infos are returned under targetBills.
        Map<String, Object> result = new HashMap<>(16);

        // 从参数中获取配置
        List<Long> orderIds = (List<Long>) param.get("orderIds");
        String ruleId = (String) param.get("ruleId");
        String targetAction = (String) param.get("targetAction");
        // The same billOverrides and entryLocators are applied to every notice of every order in
        // this request, so a locator keyed by matchFields can change rows on several notices.
        Map<String, Object> billOverrides = (Map<String, Object>) param.get("billOverrides");
        List<Map<String, Object>> entryLocators = (List<Map<String, Object>>) param.get("entryLocators");

        // With no ids there is nothing to load, so the request fails before touching the database.
        if (orderIds == null || orderIds.isEmpty()) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("请提供销售订单ID", "SalAIServiceImpl_23",
                "scmc-sm-mservice", new Object[0]));
            return result;
        }

        // 先校验每笔订单是否可下推
        DynamicObject[] orders = BusinessDataServiceHelper.load(
                ENTITY_SALORDER,
                "id,billno,billstatus,closestatus",
                new QFilter[]{new QFilter("id", "in", orderIds)});

        List<Long> validIds = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (DynamicObject o : orders) {
            // An order must be audited (billstatus C) and not closed (closestatus B) to be pushed;
            // each rejected order adds one message naming its bill number, and the remaining
            // orders are still pushed.
            if (!"C".equals(o.getString("billstatus"))) {
                errors.add(ResManager.loadKDString("订单[{0}]状态不是已审核，无法下推", "SalAIServiceImpl_14",
                    "scmc-sm-mservice", new Object[]{o.getString("billno")}));
            } else if ("B".equals(o.getString("closestatus"))) {
                errors.add(ResManager.loadKDString("订单[{0}]已关闭，无法下推", "SalAIServiceImpl_15",
                    "scmc-sm-mservice", new Object[]{o.getString("billno")}));
            } else {
                validIds.add(o.getLong("id"));
            }
        }

        // The request fails here only when no order passed. The rejections are joined with "; ",
        // so two rejected orders give "msg1; msg2"; if none of the ids matched an order the
        // message is an empty string.
        if (validIds.isEmpty()) {
            result.put("success", false);
            result.put("message", String.join("; ", errors));
            return result;
        }

        // 确定目标动作，默认 audit
        String action = StringUtils.isNotEmpty(targetAction) ? targetAction : "audit";

        // 逐单下推
        List<Map<String, Object>> allTargetBillInfos = new ArrayList<>();
        // One conversion per order keeps each generated notice tied to its srcId, which every
        // result info records as sourceOrderId.
        for (Long srcId : validIds) {
            // 构建下推参数
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(ENTITY_SALORDER);
            pushArgs.setTargetEntityNumber(ENTITY_DELIVERNOTICE);
            pushArgs.setBuildConvReport(true);

            // When ruleId is empty no rule is set on the arguments, leaving the choice of
            // conversion rule to the conversion service.
            if (StringUtils.isNotEmpty(ruleId)) {
                pushArgs.setRuleId(ruleId);
            }

            // The selection names only the order's primary key and no entry row.
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(srcId);
            pushArgs.setSelectedRows(Collections.singletonList(row));

            // 执行下推
            ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);

            // A failed conversion stops the loop; notices already produced for earlier orders are
            // returned alongside the message.
            if (!convertResult.isSuccess()) {
                result.put("success", false);
                result.put("message", ResManager.loadKDString(
                    "订单[{0}]BOTP下推失败：{1}", "SalAIServiceImpl_24",
                    "scmc-sm-mservice", new Object[]{srcId, convertResult.getMessage()}));
                if (!allTargetBillInfos.isEmpty()) {
                    result.put("targetBills", allTargetBillInfos);
                }
                return result;
            }

            // 加载目标单据
            MainEntityType mainType = EntityMetadataCache
                    .getDataEntityType(ENTITY_DELIVERNOTICE);
            // The provider lets loadTargetDataObjects fill reference fields through
            // BusinessDataServiceHelper.loadRefence before the bills are handed back, so the
            // overrides and recalculation below work on populated bills.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dataType);
                }
            };
            // The converted notices exist only in memory at this point; nothing is written until
            // the save branch below.
            List<DynamicObject> targetBills = convertResult.loadTargetDataObjects(
                    refDataProvider, mainType);

            // A conversion that reports success but yields no notice is still treated as a failure
            // of this request.
            if (targetBills == null || targetBills.isEmpty()) {
                result.put("success", false);
                result.put("message", ResManager.loadKDString(
                    "订单[{0}]下推成功但未生成发货通知单", "SalAIServiceImpl_25",
                    "scmc-sm-mservice", new Object[]{srcId}));
                if (!allTargetBillInfos.isEmpty()) {
                    result.put("targetBills", allTargetBillInfos);
                }
                return result;
            }

            // More than one notice per order is allowed but logged; every generated notice is
            // processed, saved and reported.
            if (targetBills.size() > 1) {
                log.warn("订单[" + srcId + "]下推生成了" + targetBills.size() + "张发货通知单，预期1张");
            }

            // 应用定制化处理：主单字段覆盖 + 分录定位覆盖
            for (DynamicObject bill : targetBills) {
                // Header overrides go first and entry overrides second, per bill; a locator error
                // aborts the whole request even when other bills were fine.
                applyBillOverrides(bill, billOverrides);
                String locatorError = applyEntryLocators(bill, entryLocators);
                if (locatorError != null) {
                    result.put("success", false);
                    result.put("message", locatorError);
                    if (!allTargetBillInfos.isEmpty()) {
                        result.put("targetBills", allTargetBillInfos);
                    }
                    return result;
                }
            }

            // 若传入了覆盖内容，重新计算上下游单位数量和金额
            if ((billOverrides != null && !billOverrides.isEmpty())
                    || (entryLocators != null && !entryLocators.isEmpty())) {
                for (DynamicObject bill : targetBills) {
                    // 重算上下游单位数量
                    BillTplHelper.calculateDeliverUpAndDownQty(bill);
                    // 重算金额字段
                    BillTplHelper.processAmount4BotpConvert(bill);
                }
            }

            // 设置保存选项
            OperateOption option = OperateOption.create();
            // One option object is shared by save, submit and audit, so these variables apply to
            // all three operations.
            option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            option.setVariableValue("WF", String.valueOf(false));

            // 执行保存和后续操作
            if ("push".equals(action)) {
                // 仅下推状态：直接记录来源+生成结果，不保存
                for (DynamicObject bill : targetBills) {
                    // In push mode each bill yields an info holding only sourceOrderId and a
                    // message; the bills themselves are not kept anywhere once this request ends.
                    Map<String, Object> info = new HashMap<>();
                    info.put("sourceOrderId", srcId);
                    info.put("message", ResManager.loadKDString(
                        "下推成功（未保存）", "SalAIServiceImpl_13",
                        "scmc-sm-mservice", new Object[0]));
                    allTargetBillInfos.add(info);
                }
            } else {
                // save / submit / audit：保存目标单据
                OperationResult saveResult = SaveServiceHelper.saveOperate(
                        ENTITY_DELIVERNOTICE, targetBills.toArray(new DynamicObject[0]), option);

                // Save counts as succeeded only when the result is non-null, reports success and
                // names at least one saved id; a success with an empty id list is handled as a
                // failure.
                if (saveResult != null && saveResult.isSuccess()
                        && !saveResult.getSuccessPkIds().isEmpty()) {
                    // savedIds drives both the submit call and the final status lookup.
                    List<Object> savedIds = saveResult.getSuccessPkIds();
                    log.info("发货通知单保存成功，savedIds=" + savedIds);

                    // submit / audit：执行提交操作
                    if ("submit".equals(action) || "audit".equals(action)) {
                        log.info("开始提交发货通知单，ids=" + savedIds);
                        // Only the ids that were actually saved are submitted.
                        OperationResult submitResult = OperationServiceHelper.executeOperate(
                                "submit", ENTITY_DELIVERNOTICE,
                                savedIds.toArray(new Object[0]), option);
                        log.info("提交结果: success=" + (submitResult != null ? submitResult.isSuccess() : "null")
                                + ", successPkIds="
                                + (submitResult != null ? submitResult.getSuccessPkIds() : "null")
                                + ", message="
                                + (submitResult != null ? buildErrorMessages(submitResult) : "null"));
                        // On failure the saved ids are returned so the caller can find notices
                        // that were saved but not submitted.
                        if (submitResult == null || !submitResult.isSuccess()) {
                            result.put("success", false);
                            result.put("message", ResManager.loadKDString(
                                "提交发货通知单失败：{0}", "SalAIServiceImpl_19",
                                    "scmc-sm-mservice",
                                    new Object[]{submitResult != null
                                            ? buildErrorMessages(submitResult) : ""}));
                            result.put("savedIds", savedIds);
                            if (!allTargetBillInfos.isEmpty()) {
                                result.put("targetBills", allTargetBillInfos);
                            }
                            return result;
                        }
                        // audit：提交成功后继续执行审核
                        if ("audit".equals(action)) {
                            // Audit is applied only to ids that submit reported as successful,
                            // while the final status lookup below still covers all saved ids, so a
                            // notice that was saved but not submitted shows its earlier status.
                            List<Object> submittedIds = submitResult.getSuccessPkIds();
                            log.info("开始审核发货通知单，ids=" + submittedIds);
                            OperationResult auditResult = OperationServiceHelper.executeOperate(
                                    "audit", ENTITY_DELIVERNOTICE,
                                    submittedIds.toArray(new Object[0]), option);
                            log.info("审核结果: success=" + (auditResult != null ? auditResult.isSuccess() : "null")
                                    + ", successPkIds="
                                    + (auditResult != null ? auditResult.getSuccessPkIds() : "null")
                                    + ", message="
                                    + (auditResult != null ? buildErrorMessages(auditResult) : "null"));
                            // A failed audit leaves the notices saved and submitted; savedIds lets
                            // the caller find them.
                            if (auditResult == null || !auditResult.isSuccess()) {
                                result.put("success", false);
                                result.put("message", ResManager.loadKDString(
                                    "审核发货通知单失败：{0}", "SalAIServiceImpl_20",
                                        "scmc-sm-mservice",
                                        new Object[]{auditResult != null
                                                ? buildErrorMessages(auditResult) : ""}));
                                result.put("savedIds", savedIds);
                                if (!allTargetBillInfos.isEmpty()) {
                                    result.put("targetBills", allTargetBillInfos);
                                }
                                return result;
                            }
                        }
                    }

                    // 读取最终状态并记录
                    DynamicObject[] savedBills = BusinessDataServiceHelper.load(
                            ENTITY_DELIVERNOTICE, "id,billno,billstatus",
                            new QFilter[]{new QFilter("id", "in", savedIds)});
                    // Statuses are reloaded after the operations so each info shows what the
                    // database now holds, with getStatusTitle adding a readable title.
                    for (DynamicObject bill : savedBills) {
                        Map<String, Object> info = new HashMap<>();
                        info.put("sourceOrderId", srcId);
                        info.put("deliverNoticeId", bill.getLong("id"));
                        info.put("deliverNoticeBillNo", bill.getString("billno"));
                        info.put("deliverNoticeBillStatus", bill.getString("billstatus"));
                        info.put("deliverNoticeBillStatusTitle",
                                getStatusTitle(bill.getString("billstatus")));
                        allTargetBillInfos.add(info);
                    }
                } else {
                    // Reached when save returned null, failed or saved nothing; the error text
                    // comes from buildErrorMessages, or is empty when the result itself is null.
                    result.put("success", false);
                    result.put("message", ResManager.loadKDString(
                        "保存发货通知单失败：{0}", "SalAIServiceImpl_18",
                            "scmc-sm-mservice",
                            new Object[]{saveResult != null
                                    ? buildErrorMessages(saveResult) : ""}));
                    if (!allTargetBillInfos.isEmpty()) {
                        result.put("targetBills", allTargetBillInfos);
                    }
                    return result;
                }
            }
        }

        // Success means every valid order was pushed and processed; rejected orders are still
        // listed under warnings, and sourceOrderIds lists only the pushed ones.
        result.put("success", true);
        result.put("message", ResManager.loadKDString(
            "下推成功", "SalAIServiceImpl_22",
            "scmc-sm-mservice", new Object[0]));
        result.put("targetBillCount", allTargetBillInfos.size());
        result.put("targetBills", allTargetBillInfos);
        result.put("sourceOrderIds", validIds);
        if (!errors.isEmpty()) {
            result.put("warnings", errors);
        }

        return result;
    }

    /**
     * Delegates with operation key submit; the result map is built by executeDeliverNoticeOperate.
     */
    @Override
    public Map<String, Object> submitDeliverNotice(List<Long> ids) {
        return executeDeliverNoticeOperate("submit", ids);
    }

    /**
     * Same as submitDeliverNotice but with operation key audit.
     */
    @Override
    public Map<String, Object> auditDeliverNotice(List<Long> ids) {
        return executeDeliverNoticeOperate("audit", ids);
    }

    // ==================== 发货通知单操作（submit/audit）====================

    private Map<String, Object> executeDeliverNoticeOperate(String operateKey, List<Long> ids) {
        // Runs one platform operation on the listed notices and reports success, successCount,
        // successIds, message and, on failure, errors built by buildErrorMessages. Any exception,
        // including one raised by a null id list, is logged and turned into success false with a
        // message naming the operation, so callers receive a map instead of an exception.
        Map<String, Object> resultMap = new HashMap<>();
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));

            OperationResult result = OperationServiceHelper.executeOperate(
                operateKey, ENTITY_DELIVERNOTICE, ids.toArray(new Object[0]), option);

            // successIds lists what went through, so a call that reports failure may still have
            // processed some of the ids.
            resultMap.put("success", result.isSuccess());
            resultMap.put("successCount", result.getSuccessPkIds().size());
            resultMap.put("successIds", result.getSuccessPkIds());
            resultMap.put("message", result.getMessage());
            if (!result.isSuccess()) {
                resultMap.put("errors", buildErrorMessages(result));
            }
        } catch (Exception e) {
            log.error("发货通知单" + operateKey + "异常", e);
            resultMap.put("success", false);
            resultMap.put("message", ResManager.loadKDString("{0}失败：{1}",
                "SalAIServiceImpl_21", "scmc-sm-mservice",
                new Object[]{operateKey, e.getMessage()}));
        }
        return resultMap;
    }

    /**
     * 解析客户（支持编码或名称，自动识别匹配方式）
     */
    private DynamicObject resolveCustomer(String number, String name) {
        // Finds one customer: an exact number match wins and the name is then ignored; otherwise a
        // name substring search returns its only hit, or, among several hits, the first whose name
        // equals the input exactly, and null when neither applies.
        if (StringUtils.isNotEmpty(number)) {
            // 精确匹配编码
            return BusinessDataServiceHelper.loadSingle(ENTITY_CUSTOMER,
                    "id,number,name,group",
                    new QFilter[]{new QFilter("number", "=", number)});
        }
        if (StringUtils.isNotEmpty(name)) {
            // 模糊匹配名称
            DynamicObject[] results = BusinessDataServiceHelper.load(ENTITY_CUSTOMER,
                    "id,number,name,group",
                    new QFilter[]{new QFilter("name", "like", "%" + name + "%")});
            // A single substring hit is returned even when its name differs from the input, for
            // example "East" matching only "North East Trading".
            if (results != null && results.length == 1) {
                return results[0];
            }
            // 名称精确匹配优先
            if (results != null) {
                for (DynamicObject r : results) {
                    if (StringUtils.equals(name, r.getString("name"))) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Joins every error message with "; ", so errors "x" and "y" give "x; y"; with no errors the
     * operation's own message is used, and a null result or no text at all gives an empty string.
     */
    private String buildErrorMessages(OperationResult opResult) {
        if (opResult == null) {
            return "";
        }
        List<OperateErrorInfo> allErrors = opResult.getAllErrorInfo();
        StringBuilder sb = new StringBuilder();
        if (allErrors != null) {
            for (OperateErrorInfo err : allErrors) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(err.getMessage());
            }
        }
        // 兜底：上面为空时取 message 字段
        if (sb.length() == 0 && StringUtils.isNotEmpty(opResult.getMessage())) {
            sb.append(opResult.getMessage());
        }
        return sb.toString();
    }

    // ==================== 下推后定制化辅助方法 ====================

    /**
     * 应用主单覆盖字段
     * <p>
     * 将 billOverrides 中的字段写入目标主单 DynamicObject。 仅处理直接赋值类型的值（如 Long 类型的ID）， 不支持
     * "_number" 后缀的自动查找。
     *
     * @param bill 发货通知单 DynamicObject
     * @param billOverrides 主单字段覆盖映射
     */
    private void applyBillOverrides(DynamicObject bill, Map<String, Object> billOverrides) {
        // Writes each override value onto the header exactly as given, with no type conversion;
        // keys that are not properties of the bill's type are logged and skipped, so a misspelled
        // key has no effect on the saved notice.
        if (billOverrides == null || billOverrides.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : billOverrides.entrySet()) {
            String key = entry.getKey();
            // 校验主单实体中是否存在该字段
            if (bill.getDynamicObjectType().getProperty(key) == null) {
                log.warn("applyBillOverrides: 字段[" + key + "]不存在于实体[" + ENTITY_DELIVERNOTICE + "]，已跳过");
                continue;
            }
            bill.set(key, entry.getValue());
        }
    }

    /**
     * 应用分录定位覆盖
     * <p>
     * 根据 entryId（源单分录内码） / matchFields 在 billentry 中定位目标分录， 再将 overrides 中的字段值写入该分录。 支持两类覆盖：
     * <ul>
     * <li>直接值：如 qty/price/note 等，直接设置到字段</li>
     * <li>_number 后缀：如 material_number/unit_number/warehouse_number， 根据 number 自动查找对应的基础资料
     * 并设置</li>
     * </ul>
     * 按 entryId 定位时若 qty 被覆盖，自动按新旧 qty 比例重算 baseqty 和 auxqty。
     *
     * @param bill 发货通知单 DynamicObject
     * @param entryLocators 分录定位列表
     * @return 若存在不可恢复错误则返回错误信息；否则返回 null
     */
    private String applyEntryLocators(DynamicObject bill, List<Map<String, Object>> entryLocators) {
        // Each locator is a map with overrides plus either entryId or matchFields; entryId wins
        // when both are present, and a locator with empty overrides or with neither key does
        // nothing. Every row that matches receives the overrides, so one locator can change
        // several rows. Only a matchFields key unknown to the entry type produces an error, and it
        // returns at once, leaving changes from earlier locators in place.
        if (entryLocators == null || entryLocators.isEmpty()) {
            return null;
        }
        // A bill without billentry rows ignores every locator and reports no error.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // The first row's type stands for all rows and is used to check field keys.
        DynamicObjectType entryType = entries.get(0).getDynamicObjectType();

        for (Map<String, Object> locator : entryLocators) {
            Object rawEntryId = locator.get("entryId");
            Map<String, Object> matchFields = (Map<String, Object>) locator.get("matchFields");
            Map<String, Object> overrides = (Map<String, Object>) locator.get("overrides");
            if (overrides == null || overrides.isEmpty()) {
                continue;
            }

            // 定位目标分录（收集所有匹配到的分录）
            if (rawEntryId != null) {
                // 按源单分录内码定位
                String entryIdStr = String.valueOf(rawEntryId);
                // Ids compare as strings, so an entryId given as the number 123 or the text "123"
                // matches a row whose srcbillentryid is 123; rows with no source entry (null or 0)
                // never match. Only this path turns on qty linkage.
                for (DynamicObject entry : entries) {
                    Long srcEntryId = entry.getLong("srcbillentryid");
                    if (srcEntryId != null && srcEntryId != 0
                            && entryIdStr.equals(String.valueOf(srcEntryId))) {
                        applyOverridesToEntry(entry, overrides, entryType, true);
                    }
                }
            } else if (matchFields != null && !matchFields.isEmpty()) {
                // 按字段匹配定位 — 先校验所有匹配字段是否存在
                for (String matchKey : matchFields.keySet()) {
                    // Every key is checked before any row changes, so a bad key leaves this
                    // locator's rows untouched.
                    if (entryType.getProperty(matchKey) == null) {
                        return ResManager.loadKDString(
                            "分录定位字段[{0}]在发货通知单分录元数据中不存在，请检查字段标识",
                            "SalAIServiceImpl_38", "scmc-sm-mservice",
                            new Object[]{matchKey});
                    }
                }
                // 遍历所有分录，对所有匹配的分录应用覆盖
                for (DynamicObject entry : entries) {
                    boolean allMatch = true;
                    for (Map.Entry<String, Object> condition : matchFields.entrySet()) {
                        // Reference values compare by primary key and everything else by
                        // String.valueOf, so the expected value for a reference field must be its
                        // id, and decimals must match in scale: 10 does not equal 10.00.
                        Object actual = entry.get(condition.getKey());
                        Object expected = condition.getValue();
                        // A null expected value matches only an empty field, and an empty field
                        // never matches a non-null expected value.
                        if (actual == null) {
                            if (expected != null) {
                                allMatch = false;
                                break;
                            }
                        } else {
                            Object actualCmp = actual instanceof DynamicObject
                                    ? ((DynamicObject) actual).getPkValue() : actual;
                            if (!String.valueOf(actualCmp).equals(String.valueOf(expected))) {
                                allMatch = false;
                                break;
                            }
                        }
                    }
                    if (allMatch) {
                        // Rows found by matchFields get no qty linkage, so overriding qty here
                        // leaves baseqty and auxqty as they were.
                        applyOverridesToEntry(entry, overrides, entryType, false);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 将 overrides 应用到单个分录
     * <p>
     * 支持两类 overrides：
     * <ul>
     * <li>字段标识（分录字段）：直接值覆盖</li>
     * <li>_number 后缀（如 material_number/unit_number/warehouse_number）：
     * 根据 number 值通过 BusinessDataServiceHelper 查找对应基础资料并设置</li>
     * </ul>
     *
     * @param entry 分录 DynamicObject
     * @param overrides 字段覆盖映射
     * @param entryType 分录元数据类型（用于校验字段）
     * @param withQtyLinkage 当为 true 时处理 qty 覆盖的单位联动重算（按新旧 qty 比例重算 baseqty/auxqty）
     */
    private void applyOverridesToEntry(DynamicObject entry, Map<String, Object> overrides,
            DynamicObjectType entryType, boolean withQtyLinkage) {
        // 记录覆盖前的数量，用于 qty 覆盖后重算 baseqty/auxqty
        BigDecimal oldQty = withQtyLinkage ? entry.getBigDecimal("qty") : null;
        // Applies each override to one row, turning keys ending in _number into a base-data lookup
        // by number and setting other keys directly, then, when linkage is on and qty was
        // overridden, scales baseqty and auxqty by the ratio of new to old qty. The old quantities
        // are read before any field is written because the overrides may change them.
        BigDecimal oldBaseQty = withQtyLinkage ? entry.getBigDecimal("baseqty") : null;
        BigDecimal oldAuxQty = withQtyLinkage ? entry.getBigDecimal("auxqty") : null;
        // Linkage needs the literal key qty; a key qty_number would take the lookup branch and not
        // trigger it.
        boolean qtyChanged = withQtyLinkage && overrides.containsKey("qty");

        for (Map.Entry<String, Object> field : overrides.entrySet()) {
            String fieldKey = field.getKey();
            Object fieldValue = field.getValue();

            // 处理_number后缀：去掉后缀得到实际字段标识
            String actualField = null;
            if (fieldKey.endsWith("_number")) {
                // Seven characters is the length of _number, so material_number becomes material
                // and warehouse_number becomes warehouse.
                actualField = fieldKey.substring(0, fieldKey.length() - 7);
            }
            if (actualField != null) {
                // _number后缀：需要根据number查找基础资料
                DynamicProperty prop = entryType.getProperty(actualField);
                if (prop == null) {
                    log.warn("applyEntryLocators: 分录覆盖字段[" + actualField + "]不存在，已跳过");
                    continue;
                }
                // A null number skips the lookup and falls to the else branch, which sets the
                // field to null and so clears it.
                if (prop instanceof BasedataProp && fieldValue != null) {
                    // 基础资料字段，按编码查找
                    String entityName = ((BasedataProp) prop).getBaseEntityId();
                    // The lookup uses the property's base entity and an exact number match; when
                    // nothing is found the field keeps the value it already had.
                    DynamicObject baseData = BusinessDataServiceHelper.loadSingle(
                            entityName, "id",
                            new QFilter[]{new QFilter("number", "=", fieldValue.toString())});
                    if (baseData != null) {
                        entry.set(actualField, baseData);
                    } else {
                        log.warn("applyEntryLocators: 基础资料[" + actualField + "]按number=["
                                + fieldValue + "]未找到");
                    }
                } else {
                    // 非基础资料字段，尝试直接赋值
                    entry.set(actualField, fieldValue);
                }
            } else {
                // 直接值覆盖
                if (entryType.getProperty(fieldKey) == null) {
                    log.warn("applyEntryLocators: 分录覆盖字段[" + fieldKey + "]不存在，已跳过");
                    continue;
                }
                // Direct values are set unconverted, just as applyBillOverrides does for the
                // header.
                entry.set(fieldKey, fieldValue);
            }
        }

        // 当 qty 被覆盖时，按 newQty / oldQty 的比例重算 baseqty 和 auxqty
        if (qtyChanged && oldQty != null && oldQty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal newQty = entry.getBigDecimal("qty");
            if (newQty != null) {
                // The ratio keeps ten decimals, then each quantity is rounded back to its own old
                // scale. Example: old qty 10 and new 4 give ratio 0.4, so baseqty 100.00 becomes
                // 40.00 and auxqty 5 becomes 2; old 7 and new 3 give 0.4285714286, turning baseqty
                // 7.00 into 3.00. A null or zero old qty skips scaling, which also avoids dividing
                // by zero.
                BigDecimal ratio = newQty.divide(oldQty, 10, BigDecimal.ROUND_HALF_UP);
                if (oldBaseQty != null) {
                    entry.set("baseqty", oldBaseQty.multiply(ratio)
                            .setScale(oldBaseQty.scale(), BigDecimal.ROUND_HALF_UP));
                }
                if (oldAuxQty != null) {
                    entry.set("auxqty", oldAuxQty.multiply(ratio)
                            .setScale(oldAuxQty.scale(), BigDecimal.ROUND_HALF_UP));
                }
            }
        }
    }

    // ==================== 销售订单查询 ====================

    @Override
    public List<Map<String, Object>> querySalOrder(List<Map<String, Object>> paramList) {
        // Runs each criteria map separately and concatenates the results in order; nothing is
        // deduplicated, so an order matching two maps appears twice.
        List<Map<String, Object>> allResults = new ArrayList<>();
        for (Map<String, Object> param : paramList) {
            allResults.addAll(doQuerySalOrder(param));
        }
        return allResults;
    }

    /**
     * Builds AND filters from the given keys, queries flat order-entry rows by bizdate descending
     * and folds them into one map per order with an entries list. Number beats name for both
     * customer and material, and closeStatus defaults to A. Because that close filter is always
     * present, a request carrying no other criterion returns an empty list instead of every open
     * order.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> doQuerySalOrder(Map<String, Object> param) {
        List<QFilter> filters = new ArrayList<>();

        String billNo = (String) param.get("billNo");
        String customerNumber = (String) param.get("customerNumber");
        String customerName = (String) param.get("customerName");
        String materialNumber = (String) param.get("materialNumber");
        String materialName = (String) param.get("materialName");
        String billStatus = (String) param.get("billStatus");
        String closeStatus = (String) param.get("closeStatus");

        if (StringUtils.isNotEmpty(billNo)) {
            filters.add(new QFilter("billno", "=", billNo));
        }
        // 客户匹配：编码/名称二选一，编码优先
        if (StringUtils.isNotEmpty(customerNumber)) {
            filters.add(new QFilter("customer.number", "=", customerNumber));
        } else if (StringUtils.isNotEmpty(customerName)) {
            // A customer name matches as a substring, so "East" also finds "North East Trading";
            // when a number is given the name is ignored.
            filters.add(new QFilter("customer.name", "like", "%" + customerName + "%"));
        }
        // 物料匹配：编码/名称二选一，编码优先
        if (StringUtils.isNotEmpty(materialNumber)) {
            filters.add(new QFilter("billentry.material.masterid.number", "=", materialNumber));
        } else if (StringUtils.isNotEmpty(materialName)) {
            // The name test uses the entry's own materialname text rather than the material
            // master's name, and matches any substring.
            filters.add(new QFilter("billentry.materialname", "like", "%" + materialName + "%"));
        }
        if (StringUtils.isNotEmpty(billStatus)) {
            filters.add(new QFilter("billstatus", "=", billStatus));
        }
        if (StringUtils.isNotEmpty(closeStatus)) {
            filters.add(new QFilter("closestatus", "=", closeStatus));
        } else {
            // 默认仅查询未关闭订单
            filters.add(new QFilter("closestatus", "=", "A"));
        }

        // 仅有关闭状态条件时不查询
        if (filters.size() <= 1) {
            // Example: only closeStatus given means one filter and no query; billNo alone means
            // two filters and the query runs.
            return new ArrayList<>();
        }

        String selectFields = "id,billno,billstatus,bizdate,totalamount,totalallamount,"
                + "customer.number as custNumber,customer.name as custName,"
                + "closestatus,paymode,"
                + "billentry.id as entryId,"
                + "billentry.material.masterid.number as matNumber,"
                + "billentry.materialname as matName,"
                + "billentry.qty as qty,"
                + "billentry.unit.number as unitNumber,"
                + "billentry.price as price,"
                + "billentry.priceandtax as priceAndTax,"
                + "billentry.amount as amount,"
                + "billentry.amountandtax as amountAndTax,"
                + "billentry.deliverydate as deliveryDate";

        DynamicObjectCollection rows = QueryServiceHelper.query(
                ENTITY_SALORDER, selectFields,
                filters.toArray(new QFilter[0]), "bizdate desc");

        if (rows == null || rows.isEmpty()) {
            return new ArrayList<>();
        }

        // 按订单聚合，保留分录信息
        Map<Long, Map<String, Object>> billMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps first-seen order, which follows bizdate descending. Rows (order
        // 1, entry 11), (order 1, entry 12) and (order 2, entry 21) become two maps, the first
        // holding two entries; header fields are taken from the first row of each order.
        for (DynamicObject row : rows) {
            Long billId = row.getLong("id");
            Map<String, Object> dto = billMap.get(billId);
            if (dto == null) {
                dto = new HashMap<>();
                dto.put("id", billId);
                dto.put("billNo", row.getString("billno"));
                dto.put("billStatus", row.getString("billstatus"));
                dto.put("billStatusTitle", getStatusTitle(row.getString("billstatus")));
                dto.put("bizDate", row.getDate("bizdate") != null
                        ? SDF.get().format(row.getDate("bizdate")) : null);
                dto.put("totalAmount", row.getBigDecimal("totalamount"));
                dto.put("totalAllAmount", row.getBigDecimal("totalallamount"));
                dto.put("closeStatus", row.getString("closestatus"));
                dto.put("payMode", row.getString("paymode"));
                dto.put("customerNumber", row.getString("custNumber"));
                dto.put("customerName", row.getString("custName"));
                dto.put("entries", new ArrayList<Map<String, Object>>());
                billMap.put(billId, dto);
            }
            Long entryId = row.getLong("entryId");
            // A row whose entryId is null or 0 adds no entry, so such an order keeps an empty
            // entries list while its header is still returned.
            if (entryId != null && entryId != 0) {
                Map<String, Object> entryDTO = new HashMap<>();
                entryDTO.put("entryId", entryId);
                entryDTO.put("materialNumber", row.getString("matNumber"));
                entryDTO.put("materialName", row.getString("matName"));
                entryDTO.put("qty", row.getBigDecimal("qty"));
                entryDTO.put("unitNumber", row.getString("unitNumber"));
                entryDTO.put("price", row.getBigDecimal("price"));
                entryDTO.put("priceAndTax", row.getBigDecimal("priceAndTax"));
                entryDTO.put("amount", row.getBigDecimal("amount"));
                entryDTO.put("amountAndTax", row.getBigDecimal("amountAndTax"));
                entryDTO.put("deliveryDate", row.getDate("deliveryDate") != null
                        ? SDF.get().format(row.getDate("deliveryDate")) : null);
                List<Map<String, Object>> entries = (List<Map<String, Object>>) dto.get("entries");
                entries.add(entryDTO);
            }
        }
        return new ArrayList<>(billMap.values());
    }

    // ==================== 发货通知单查询 ====================

    @Override
    public List<Map<String, Object>> queryDeliverNotice(List<Map<String, Object>> paramList) {
        // Same batching as querySalOrder: one query per map, results concatenated without
        // deduplication.
        List<Map<String, Object>> allResults = new ArrayList<>();
        for (Map<String, Object> param : paramList) {
            allResults.addAll(doQueryDeliverNotice(param));
        }
        return allResults;
    }

    /**
     * Uses the same filter rules as doQuerySalOrder, including the default close status A and the
     * empty result when no other criterion is given, but loads full notice objects, so each notice
     * already carries its own entry rows and no grouping is needed.
     */
    private List<Map<String, Object>> doQueryDeliverNotice(Map<String, Object> param) {
        List<QFilter> filters = new ArrayList<>();

        String billNo = (String) param.get("billNo");
        String customerNumber = (String) param.get("customerNumber");
        String customerName = (String) param.get("customerName");
        String materialNumber = (String) param.get("materialNumber");
        String materialName = (String) param.get("materialName");
        String billStatus = (String) param.get("billStatus");
        String closeStatus = (String) param.get("closeStatus");
        String srcOrderBillNo = (String) param.get("srcOrderBillNo");

        if (StringUtils.isNotEmpty(billNo)) {
            filters.add(new QFilter("billno", "=", billNo));
        }
        // 客户匹配：编码/名称二选一，编码优先
        if (StringUtils.isNotEmpty(customerNumber)) {
            filters.add(new QFilter("customer.number", "=", customerNumber));
        } else if (StringUtils.isNotEmpty(customerName)) {
            filters.add(new QFilter("customer.name", "like", "%" + customerName + "%"));
        }
        // 物料匹配：编码/名称二选一，编码优先
        if (StringUtils.isNotEmpty(materialNumber)) {
            filters.add(new QFilter("billentry.material.masterid.number", "=", materialNumber));
        } else if (StringUtils.isNotEmpty(materialName)) {
            filters.add(new QFilter("billentry.materialname", "like", "%" + materialName + "%"));
        }
        if (StringUtils.isNotEmpty(billStatus)) {
            filters.add(new QFilter("billstatus", "=", billStatus));
        }
        if (StringUtils.isNotEmpty(closeStatus)) {
            filters.add(new QFilter("closestatus", "=", closeStatus));
        } else {
            // 默认仅查询未关闭单据
            filters.add(new QFilter("closestatus", "=", "A"));
        }

        // 仅有关闭状态条件时不查询
        if (filters.size() <= 1) {
            return new ArrayList<>();
        }

        String selectFields = "id,billno,billstatus,bizdate,totalamount,totalallamount,"
                + "customer,closestatus,paymode,receiveaddress,"
                + "billentry.id,billentry.material,"
                + "billentry.materialname,"
                + "billentry.qty,billentry.unit,"
                + "billentry.deliverydate1,"
                + "billentry.warehouse";

        // Loading objects rather than flat rows gives references such as customer, unit and
        // warehouse as nested objects, which are read below with null checks.
        DynamicObject[] notices = BusinessDataServiceHelper.load(
                ENTITY_DELIVERNOTICE, selectFields,
                filters.toArray(new QFilter[0]),
                "bizdate desc");

        List<Map<String, Object>> results = new ArrayList<>(16);
        for (DynamicObject notice : notices) {
            Map<String, Object> dto = new HashMap<>();
            dto.put("id", notice.getLong("id"));
            dto.put("billNo", notice.getString("billno"));
            dto.put("billStatus", notice.getString("billstatus"));
            dto.put("billStatusTitle", getStatusTitle(notice.getString("billstatus")));
            dto.put("bizDate", notice.getDate("bizdate") != null
                    ? SDF.get().format(notice.getDate("bizdate")) : null);
            dto.put("totalAmount", notice.getBigDecimal("totalamount"));
            dto.put("totalAllAmount", notice.getBigDecimal("totalallamount"));
            dto.put("closeStatus", notice.getString("closestatus"));
            dto.put("payMode", notice.getString("paymode"));
            dto.put("receiveAddress", notice.getString("receiveaddress"));

            // 客户
            DynamicObject customer = notice.getDynamicObject("customer");
            if (customer != null) {
                dto.put("customerNumber", customer.getString("number"));
                dto.put("customerName", customer.getString("name"));
            }

            // 分录
            DynamicObjectCollection entries = notice.getDynamicObjectCollection("billentry");
            List<Map<String, Object>> entryList = new ArrayList<>();
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    Map<String, Object> entryDTO = new HashMap<>();
                    entryDTO.put("entryId", entry.getLong("id"));
                    DynamicObject mat = entry.getDynamicObject("material");
                    if (mat != null) {
                        // The material number comes from the material's masterid reference and is
                        // left out when either level is missing; the entry field deliverydate1 is
                        // exposed as deliveryDate.
                        DynamicObject masterid = mat.getDynamicObject("masterid");
                        if (masterid != null) {
                            entryDTO.put("materialNumber", masterid.getString("number"));
                        }
                    }
                    entryDTO.put("materialName", entry.getString("materialname"));
                    entryDTO.put("qty", entry.getBigDecimal("qty"));
                    DynamicObject unit = entry.getDynamicObject("unit");
                    if (unit != null) {
                        entryDTO.put("unitNumber", unit.getString("number"));
                    }
                    entryDTO.put("deliveryDate", entry.getDate("deliverydate1") != null
                            ? SDF.get().format(entry.getDate("deliverydate1")) : null);
                    DynamicObject warehouse = entry.getDynamicObject("warehouse");
                    if (warehouse != null) {
                        entryDTO.put("warehouseNumber", warehouse.getString("number"));
                        entryDTO.put("warehouseName", warehouse.getString("name"));
                    }
                    entryList.add(entryDTO);
                }
            }
            dto.put("entries", entryList);

            results.add(dto);
        }
        return results;
    }

    // ==================== 创建默认订单 ====================

    @Override
    public DynamicObject createDefaultOrder(Map<String, Object> param) {
        // 1. 解析参数
        Long orgId = toLong(param.get("orgId"));
        // Builds a new sales order in memory from param (orgId, customerId, optional bizDate,
        // comment, billTypeId, isTax and a materials list of materialId, qty, unitId, price and
        // taxrateId), then lets SalOrderBillHelper complete it. Required values are checked first
        // and throw IllegalArgumentException. The completed order is returned without being saved;
        // nothing in this method persists it.
        Long customerId = toLong(param.get("customerId"));
        String bizDate = (String) param.get("bizDate");
        String comment = (String) param.get("comment");
        Long billTypeId = toLong(param.get("billTypeId"));
        // isTax is cast, not converted, so the text "true" fails with ClassCastException; null is
        // treated as not taxed below.
        Boolean isTax = (Boolean) param.get("isTax");
        List<Map<String, Object>> materialParams = (List<Map<String, Object>>) param.get("materials");

        // 2. 校验必填字段
        if (orgId == null) {
            // Ids go through toLong, so an unparsable value counts as missing: orgId "abc" raises
            // this same error.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("销售组织ID不能为空", "SalAIServiceImpl_26", "scmc-sm-mservice", new Object[0]));
        }
        if (customerId == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("客户ID不能为空", "SalAIServiceImpl_27", "scmc-sm-mservice", new Object[0]));
        }
        if (materialParams == null || materialParams.isEmpty()) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("物料列表不能为空", "SalAIServiceImpl_28", "scmc-sm-mservice", new Object[0]));
        }

        // 2.1 校验含税参数：含税时各分录必须传入税率ID
        if (Boolean.TRUE.equals(isTax)) {
            // The tax-rate check covers every item, including ones later skipped for a missing
            // materialId, and runs before any object is created.
            for (Map<String, Object> materialParam : materialParams) {
                Long taxrateId = toLong(materialParam.get("taxrateId"));
                if (taxrateId == null) {
                    throw new IllegalArgumentException(
                        ResManager.loadKDString("含税时税率ID不能为空", "SalAIServiceImpl_33",
                            "scmc-sm-mservice", new Object[0]));
                }
            }
        }

        // 3. 创建新订单
        DynamicObject tempOrder = BusinessDataServiceHelper.newDynamicObject(ENTITY_SALORDER, true, null);

        // 4. 设置基础字段
        tempOrder.set("org_id", orgId);
        // The ids are stored under the _id keys as given; whether they exist or fit the
        // organization is not checked here.
        tempOrder.set("customer_id", customerId);
        tempOrder.set("billstatus", StatusEnum.SAVE.getValue());
        // 设置含税标识，未传入时默认不含税
        if (isTax == null) {
            tempOrder.set("istax", Boolean.FALSE);
        } else {
            tempOrder.set("istax", isTax);
        }

        // 5. 设置单据类型
        if (billTypeId != null) {
            tempOrder.set("billtype_id", billTypeId);
        }

        // 6. 设置单据日期
        if (StringUtils.isNotEmpty(bizDate)) {
            try {
                // An unparsable date is only logged, leaving bizdate at whatever the new object
                // already holds.
                Date date = SDF.get().parse(bizDate);
                tempOrder.set("bizdate", date);
            } catch (Exception e) {
                log.warn("订单日期格式错误: " + bizDate, e);
            }
        }

        // 7. 设置备注
        if (StringUtils.isNotEmpty(comment)) {
            tempOrder.set("comment", comment);
        }

        // 8. 创建物料分录
        DynamicObjectCollection entries = tempOrder.getDynamicObjectCollection("billentry");
        // 先清空已有分录
        entries.clear();

        // Because the collection was cleared first, the order ends up with exactly one row per
        // item that has a materialId, in input order.
        for (Map<String, Object> materialParam : materialParams) {
            Long materialId = toLong(materialParam.get("materialId"));
            BigDecimal qty = toBigDecimal(materialParam.get("qty"));
            Long unitId = toLong(materialParam.get("unitId"));
            BigDecimal price = toBigDecimal(materialParam.get("price"));
            Long taxrateId = toLong(materialParam.get("taxrateId"));

            if (materialId == null) {
                log.warn("跳过空物料ID的条目");
                continue;
            }

            DynamicObject entry = entries.addNew();
            entry.set("material_id", materialId);
            // Zero or negative qty and price are not written, so for example qty 0 and price -5
            // both leave the row's own values for the completion step.
            if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
                entry.set("qty", qty);
            }
            if (price != null && price.compareTo(BigDecimal.ZERO) > 0) {
                entry.set("price", price);
            }
            if (unitId != null) {
                entry.set("unit_id", unitId);
            }
            // 设置税率ID
            if (taxrateId != null) {
                entry.set("taxrateid_id", taxrateId);
            }
        }

        // 校验
        if (entries.isEmpty()) {
            // Reached only when every item lacked a materialId, since the list itself was checked
            // to be non-empty.
            throw new IllegalArgumentException(ResManager.loadKDString("没有有效的物料分录",
                    "SalAIServiceImpl_31", "scmc-sm-mservice", new Object[0]));
        }

        // 9. 使用SalOrderBillHelper补全订单信息
        Map<Object, Object> conditionMap = new HashMap<>(8);
        // 不设置默认收款计划分录
        conditionMap.put("isSetDefaultRecPlanEntry", Boolean.FALSE);
        // 根据qty和price重新计算金额
        conditionMap.put("isCalAmount", Boolean.TRUE);

        // Completion works on a one-element list and its first result is returned; an empty result
        // throws instead of returning null.
        List<DynamicObject> completedOrders = SalOrderBillHelper.completeBillInfoWithCondition(
                Collections.singletonList(tempOrder), conditionMap);
        if (completedOrders.isEmpty()) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("订单预生成失败。", "SalAIServiceImpl_40", "scmc-sm-mservice", new Object[0]));
        }
        return completedOrders.get(0);
    }

    // ==================== 工具方法 ====================

    private Long toLong(Object value) {
        // Converts loosely typed input to Long: a Long as is, other numbers by truncation (4.9
        // becomes 4), anything else through its string form; "42" gives 42, while "4.2" or "abc"
        // give null, which callers treat as missing.
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps a BigDecimal as is, converts other numbers through their double value and anything
     * else through its string form: Integer 3 becomes 3.0, a Float 0.1 becomes 0.10000000149011612
     * through the widening to double, "12.50" keeps scale 2, and text that is not a number gives
     * null.
     */
    private BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Picks one sales organization for the current user and returns its id, number and name, or an
     * empty map when the organization record is not found. The current organization wins when it
     * is among the permitted ones; otherwise the first permitted id is used. A user with no
     * permitted sales organization gets IllegalArgumentException.
     */
    @Override
    public Map<String, Object> queryDefaultSalOrg() {
        Map<String, Object> salOrgInfo = new HashMap<>(8);

        // 1. 获取当前登录用户组织（用于优先匹配）
        long currentOrgId = RequestContext.get() == null ? 0L : RequestContext.get().getOrgId();

        // 2. 查询当前用户有权限的销售组织
        List<Long> hasPermissionOrgIds = OrgHelper.getHasPermissionOrg(
                ENTITY_SALORDER, OrgViewTypeEnum.IS_SALE.getViewType());
        if (hasPermissionOrgIds == null || hasPermissionOrgIds.isEmpty()) {
            log.warn("用户没有可用的销售组织权限");
            throw new IllegalArgumentException(
                    ResManager.loadKDString("没有可用的销售组织", "SalAIServiceImpl_32", "scmc-sm-mservice", new Object[0]));
        }

        // 3. 优先使用当前登录组织（若有权限），否则取第一个有权限的组织
        Long defaultSalOrgId;
        // Without a request context currentOrgId is 0, which leads to the first permitted
        // organization unless 0 itself is in the list.
        if (hasPermissionOrgIds.contains(currentOrgId)) {
            defaultSalOrgId = currentOrgId;
        } else {
            defaultSalOrgId = hasPermissionOrgIds.get(0);
        }
        log.info("确定默认销售组织: orgId={}, 当前登录orgId={}",
                defaultSalOrgId, currentOrgId);

        // 4. 根据组织ID查询组织详情
        DynamicObject salOrg = BusinessDataServiceHelper.loadSingle(
                "bos_org",
                "id,number,name",
                new QFilter[] { new QFilter("id", "=", defaultSalOrgId) });

        if (salOrg != null) {
            salOrgInfo.put("id", salOrg.getPkValue());
            salOrgInfo.put("number", salOrg.getString("number"));
            salOrgInfo.put("name", salOrg.getString("name"));
            log.info("查询到销售组织: id={}, number={}, name={}",
                    salOrg.getPkValue(), salOrg.getString("number"), salOrg.getString("name"));
        } else {
            log.warn("未找到销售组织: orgId={}", defaultSalOrgId);
        }

        return salOrgInfo;
    }

    /**
     * 分页查询销售组织 用于客户端分批获取组织列表，避免一次性返回大量数据
     *
     * @param pageIndex 页码（从0开始）
     * @param pageSize 每页记录数
     * @param number 组织编码模糊查询条件（可选）
     * @param name 组织名称模糊查询条件（可选）
     * @return 包含列表和分页信息的Map
     */
    public Map<String, Object> querySalOrgList(Integer pageIndex, Integer pageSize, String number, String name) {
        // 参数校验和默认值
        if (pageIndex == null || pageIndex < 0) {
            // Pages the permitted sales organizations, optionally narrowed by number and name
            // substrings. A null or negative pageIndex becomes 0 and a null or non-positive
            // pageSize becomes 20. totalCount holds the length of the page just loaded, so a full
            // page of 20 reports 20.
            pageIndex = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        boolean hasNumberFilter = number != null && !number.trim().isEmpty();
        boolean hasNameFilter = name != null && !name.trim().isEmpty();
        log.info("分页查询销售组织: pageIndex={}, pageSize={}, number={}, name={}",
                pageIndex, pageSize, number, name);

        // 1. 查询当前用户有权限的销售组织
        List<Long> hasPermissionOrgIds = OrgHelper.getHasPermissionOrg(
                ENTITY_SALORDER, OrgViewTypeEnum.IS_SALE.getViewType());
        // Missing permission yields the normal result shape with an empty list rather than an
        // exception, unlike queryDefaultSalOrg.
        if (hasPermissionOrgIds == null || hasPermissionOrgIds.isEmpty()) {
            log.warn("用户没有可用的销售组织权限");
            Map<String, Object> result = new HashMap<>();
            result.put("list", new ArrayList<>());
            result.put("totalCount", 0);
            result.put("pageIndex", pageIndex);
            result.put("pageSize", pageSize);
            return result;
        }
        log.info("有权限的销售组织数量: {}", hasPermissionOrgIds.size());

        // 2. 构建查询条件
        List<QFilter> filterList = new ArrayList<>();
        // The permission list is the base filter, so the number and name filters can only narrow
        // it.
        filterList.add(new QFilter("id", "in", hasPermissionOrgIds));
        if (hasNumberFilter) {
            filterList.add(new QFilter("number", "like", "%" + number.trim() + "%"));
        }
        if (hasNameFilter) {
            filterList.add(new QFilter("name", "like", "%" + name.trim() + "%"));
        }

        // 3. 使用BusinessDataServiceHelper.load支持orderby和分页
        DynamicObject[] orgArray = BusinessDataServiceHelper.load(
                "bos_org",
                "id,number,name",
                filterList.toArray(new QFilter[0]),
                null,
                pageIndex,
                pageSize);

        // 4. 构建返回结果（使用List）
        List<Map<String, Object>> orgList = new ArrayList<>();
        if (orgArray != null && orgArray.length > 0) {
            for (DynamicObject org : orgArray) {
                Map<String, Object> orgInfo = new HashMap<>();
                orgInfo.put("id", org.getPkValue());
                orgInfo.put("number", org.getString("number"));
                orgInfo.put("name", org.getString("name"));
                orgList.add(orgInfo);
            }
        }

        log.info("查询到销售组织数量: {}", orgList.size());

        Map<String, Object> result = new HashMap<>();
        result.put("list", orgList);
        result.put("totalCount", orgArray != null ? orgArray.length : 0);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * 分页查询客户列表 用于分批获取客户列表，避免一次性返回大量数据
     *
     * @param orgId 销售组织ID（必填）
     * @param pageIndex 页码（从0开始）
     * @param pageSize 每页记录数
     * @param number 客户编码模糊查询条件（可选）
     * @param name 客户名称模糊查询条件（可选）
     * @return 包含列表和分页信息的Map
     */
    public Map<String, Object> queryCustomerList(Long orgId, Integer pageIndex, Integer pageSize, String number,
                                                String name) {
        // 参数校验
        if (orgId == null) {
            // Pages customers usable by the given sales organization, ordered by id, with the same
            // paging defaults as querySalOrgList; orgId is required because the organization
            // visibility filter is built from it.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("销售组织ID不能为空", "SalAIServiceImpl_26", "scmc-sm-mservice", new Object[0]));
        }

        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        boolean hasNumberFilter = number != null && !number.trim().isEmpty();
        boolean hasNameFilter = name != null && !name.trim().isEmpty();
        log.info("分页查询可用客户: orgId={}, pageIndex={}, pageSize={}, number={}, name={}",
                orgId, pageIndex, pageSize, number, name);

        // 构建查询条件
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("blockedorder", "=", "0"));
        // 业务职能 bizfunction 包含 '1'
        filters.add(new QFilter("bizfunction", "like", "%1%"));
        // 根据销售组织控制客户的使用范围：当前组织可用
        QFilter bdCustomerFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
        filters.add(bdCustomerFilter);


        if (hasNumberFilter) {
            filters.add(new QFilter("number", "like", "%" + number.trim() + "%"));
        }
        if (hasNameFilter) {
            filters.add(new QFilter("name", "like", "%" + name.trim() + "%"));
        }

        // Ordering by id keeps page boundaries stable between calls; totalCount below is again the
        // length of this page.
        DynamicObject[] customerArray = BusinessDataServiceHelper.load(
                "bd_customer",
                "id,number,name",
                filters.toArray(new QFilter[0]),
                "id",
                pageIndex,
                pageSize);

        // 构建返回结果
        List<Map<String, Object>> customerList = new ArrayList<>();
        if (customerArray != null && customerArray.length > 0) {
            for (DynamicObject customer : customerArray) {
                Map<String, Object> customerInfo = new HashMap<>();
                customerInfo.put("id", customer.getPkValue());
                customerInfo.put("number", customer.getString("number"));
                customerInfo.put("name", customer.getString("name"));
                customerList.add(customerInfo);
            }
        }

        log.info("查询到客户数量: {}", customerList.size());

        Map<String, Object> result = new HashMap<>();
        result.put("list", customerList);
        result.put("totalCount", customerArray != null ? customerArray.length : 0);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        return result;
    }


    /**
     * 查询单据类型
     *
     * @param formId 单据实体标识（可选，默认 sm_salorder）
     * @return  当前业务场景可用的单据类型
     */
    public List<Map<String, Object>> queryBillTypes(String formId) {
        // 如果 formId 不为空则用 formId，否则默认使用 sm_salorder
        if (StringUtils.isEmpty(formId)) {
            // Lists every bill type BillTypeHelper returns for the entity, defaulting to sales
            // orders, with id, number, name and isDefault, in the map's iteration order. A null or
            // empty map gives an empty list. The id returned here is what queryBizTypes and the
            // material queries accept as billTypeId.
            formId = ENTITY_SALORDER;
        }
        log.info("查询单据类型: formId={}", formId);

        Map<Object, DynamicObject> billTypeMap = BillTypeHelper.getBillTypesByEntity(formId);
        if (billTypeMap == null || billTypeMap.isEmpty()) {
            log.warn("未找到单据类型: formId={}", formId);
            return new ArrayList<>();
        }

        List<Map<String, Object>> result = new ArrayList<>(billTypeMap.size());
        for (DynamicObject billType : billTypeMap.values()) {
            Map<String, Object> dto = new HashMap<>();
            dto.put("id", billType.getPkValue());
            dto.put("number", billType.getString("number"));
            dto.put("name", billType.getString("name"));
            dto.put("isDefault", billType.getBoolean("isdefault"));
            result.add(dto);
        }
        log.info("查询到单据类型数量: {}", result.size());
        return result;
    }

    /**
     * 查询单据类型下可用的业务类型
     *
     * @param formId 【必填】单据实体标识
     * @param billTypeId 【必填】当前单据类型（前端传入的）
     * @return 当前业务场景可用的业务类型
     */
    @Override
    public List<Map<String, Object>> queryBizTypes(String formId, Long billTypeId) {
        // 【必填】单据实体标识
        if (StringUtils.isEmpty(formId)) {
            // Resolves the business types allowed for a bill type by passing sm_billtypeparam to
            // BizTypeHelper, then loads each one from cache. Both arguments are required and throw
            // IllegalArgumentException when missing.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("单据实体标识不能为空", "SalAIServiceImpl_34",
                            "scmc-sm-mservice", new Object[0]));
        }

        // 【必填】单据类型：前端传入的
        if (billTypeId == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("单据类型ID不能为空", "SalAIServiceImpl_35",
                            "scmc-sm-mservice", new Object[0]));
        }

        log.info("查询业务类型: formId={}, billTypeId={}", formId, billTypeId);

        // 获取业务类型id集合
        List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes(formId, billTypeId, "sm_billtypeparam");
        if (bizTypeIds == null || bizTypeIds.isEmpty()) {
            log.warn("未找到业务类型: formId={}, billTypeId={}", formId, billTypeId);
            return new ArrayList<>();
        }
        log.info("查询到业务类型ID数量: {}", bizTypeIds.size());
        // 根据 bizTypeIds 查询对应的 DynamicObject
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long bizTypeId : bizTypeIds) {
            // One cached load per id; ids whose record is not found are logged and skipped, so the
            // result can be shorter than the id list.
            DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
            if (bizType == null) {
                log.warn("未找到业务类型详情: bizTypeId={}", bizTypeId);
                continue;
            }
            Map<String, Object> dto = new HashMap<>();
            dto.put("id", bizType.getPkValue());
            dto.put("number", bizType.getString("number"));
            dto.put("name", bizType.getString("name"));
            result.add(dto);
        }
        log.info("查询到业务类型数量: {}", result.size());
        return result;
    }

    /**
     * 分页查询可用币别 用于分批获取币别列表，避免一次性返回大量数据
     * 
     * @param orgId     销售组织ID（必填）
     * @param pageIndex 页码（从0开始）
     * @param pageSize  每页记录数
     * @param number    币别编码前缀查询条件（可选）
     * @param name      币别名称前缀查询条件（可选）
     * @return 包含列表和分页信息的Map
     */
    public Map<String, Object> queryCurrencyList(Long orgId, Integer pageIndex, Integer pageSize, String number,
                                                 String name) {
        // 参数校验
        if (orgId == null) {
            // Pages currencies visible to the organization, ordered by id, with number and name
            // matched as prefixes rather than substrings, and flags the organization's base
            // currency. Ids are returned as strings, as is baseCurrencyId, which is null when
            // CurrencyHelper gives no map or no baseCurrencyID entry.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("销售组织ID不能为空", "SalAIServiceImpl_26", "scmc-sm-mservice", new Object[0]));
        }

        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        boolean hasNumberFilter = number != null && !number.trim().isEmpty();
        boolean hasNameFilter = name != null && !name.trim().isEmpty();
        log.info("分页查询可用币别: orgId={}, pageIndex={}, pageSize={}, number={}, name={}",
                orgId, pageIndex, pageSize, number, name);

        // 获取组织本位币ID
        Long baseCurrencyId = null;
        // The helper's map holds both the base currency and the exchange-rate table; this method
        // reads only baseCurrencyID.
        Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (currencyAndExRateMap != null) {
            baseCurrencyId = currencyAndExRateMap.get("baseCurrencyID");
        }

        // 构建查询条件
        List<QFilter> filters = new ArrayList<>();
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_currency", orgId);
        filters.add(bdFilter);

        if (hasNumberFilter) {
            // Prefix match: number AB finds ABC but not XAB.
            filters.add(new QFilter("number", "like", number.trim() + "%"));
        }
        if (hasNameFilter) {
            filters.add(new QFilter("name", "like", name.trim() + "%"));
        }

        // 查询币别数据
        DynamicObject[] currencyArray = BusinessDataServiceHelper.load(
                "bd_currency",
                "id,number,name,amtprecision,priceprecision,sign,isshowsign",
                filters.toArray(new QFilter[0]),
                "id",
                pageIndex,
                pageSize);

        // 构建返回结果
        List<Map<String, Object>> currencyList = new ArrayList<>();
        if (currencyArray != null && currencyArray.length > 0) {
            for (DynamicObject currency : currencyArray) {
                Map<String, Object> currencyInfo = new HashMap<>();
                // ID 转为 String 类型返回
                currencyInfo.put("id", String.valueOf(currency.getPkValue()));
                currencyInfo.put("number", currency.getString("number"));
                currencyInfo.put("name", currency.getString("name"));
                currencyInfo.put("amtprecision", currency.getInt("amtprecision"));
                currencyInfo.put("priceprecision", currency.getInt("priceprecision"));
                currencyInfo.put("sign", currency.getString("sign"));
                currencyInfo.put("isshowsign", currency.getBoolean("isshowsign"));
                // 标识是否为本位币
                boolean isBaseCurrency = baseCurrencyId != null && baseCurrencyId.equals(currency.getPkValue());
                currencyInfo.put("isbasecurrency", isBaseCurrency);
                currencyList.add(currencyInfo);
            }
        }

        log.info("查询到币别数量: {}", currencyList.size());

        Map<String, Object> result = new HashMap<>();
        result.put("list", currencyList);
        result.put("baseCurrencyId", baseCurrencyId != null ? String.valueOf(baseCurrencyId) : null);
        result.put("totalCount", currencyArray != null ? currencyArray.length : 0);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * 分页查询可用汇率表 用于分批获取汇率表列表，避免一次性返回大量数据
     * 
     * @param orgId     销售组织ID（必填）
     * @param pageIndex 页码（从0开始）
     * @param pageSize  每页记录数
     * @param number    汇率表编码前缀查询条件（可选）
     * @param name      汇率表名称前缀查询条件（可选）
     * @return 包含列表和分页信息的Map
     */
    public Map<String, Object> queryExRateTableList(Long orgId, Integer pageIndex, Integer pageSize, String number,
            String name) {
        // 参数校验
        if (orgId == null) {
            // Mirrors queryCurrencyList for exchange-rate tables: same required orgId, paging
            // defaults, prefix filters and string ids, with isdefault marking the table whose id
            // equals exchangeRateTableID from CurrencyHelper.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("销售组织ID不能为空", "SalAIServiceImpl_26", "scmc-sm-mservice", new Object[0]));
        }

        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        boolean hasNumberFilter = number != null && !number.trim().isEmpty();
        boolean hasNameFilter = name != null && !name.trim().isEmpty();
        log.info("分页查询可用汇率表: orgId={}, pageIndex={}, pageSize={}, number={}, name={}",
                orgId, pageIndex, pageSize, number, name);

        // 获取默认汇率表ID
        Long defaultExRateTableId = null;
        Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (currencyAndExRateMap != null) {
            defaultExRateTableId = currencyAndExRateMap.get("exchangeRateTableID");
        }

        // 构建查询条件
        List<QFilter> filters = new ArrayList<>();
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_exratetable", orgId);
        filters.add(bdFilter);

        if (hasNumberFilter) {
            filters.add(new QFilter("number", "like", number.trim() + "%"));
        }
        if (hasNameFilter) {
            filters.add(new QFilter("name", "like", name.trim() + "%"));
        }

        // 查询汇率表数据
        DynamicObject[] exRateTableArray = BusinessDataServiceHelper.load(
                "bd_exratetable",
                "id,number,name",
                filters.toArray(new QFilter[0]),
                "id",
                pageIndex,
                pageSize);

        // 构建返回结果
        List<Map<String, Object>> exRateTableList = new ArrayList<>();
        if (exRateTableArray != null && exRateTableArray.length > 0) {
            for (DynamicObject exRateTable : exRateTableArray) {
                Map<String, Object> exRateTableInfo = new HashMap<>();
                // ID 转为 String 类型返回
                exRateTableInfo.put("id", String.valueOf(exRateTable.getPkValue()));
                exRateTableInfo.put("number", exRateTable.getString("number"));
                exRateTableInfo.put("name", exRateTable.getString("name"));
                // 标识是否为默认汇率表
                boolean isDefault = defaultExRateTableId != null
                        && defaultExRateTableId.equals(exRateTable.getPkValue());
                exRateTableInfo.put("isdefault", isDefault);
                exRateTableList.add(exRateTableInfo);
            }
        }

        log.info("查询到汇率表数量: {}", exRateTableList.size());

        Map<String, Object> result = new HashMap<>();
        result.put("list", exRateTableList);
        result.put("defaultExRateTableId", defaultExRateTableId != null ? String.valueOf(defaultExRateTableId) : null);
        result.put("totalCount", exRateTableArray != null ? exRateTableArray.length : 0);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * 分页查询业务行类型列表
     * 
     * 核心功能：
     * - 根据业务类型ID获取该业务类型下的所有可用行类型
     * - 支持按编码和名称前缀查询
     * - 支持分页查询
     * 
     * @param bizTypeId 业务类型ID（必填）
     * @param pageIndex 页码（从0开始，默认0）
     * @param pageSize  每页记录数（默认20）
     * @param number    行类型编码（前缀查询，可选）
     * @param name      行类型名称（前缀查询，可选）
     * @return 包含列表和分页信息的Map
     */
    public Map<String, Object> queryLineTypeList(Long bizTypeId, Integer pageIndex, Integer pageSize, String number,
            String name) {
        // 参数校验
        if (bizTypeId == null) {
            // Pages the enabled line types of one business type, ordered by id, with prefix
            // filters, and flags the business type's default line type. defaultLineTypeId is
            // reported even when the business type has no line types, in which case the list is
            // empty and totalCount is 0. The default's primary key is cast to Long, so another key
            // type would raise ClassCastException.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("业务类型ID不能为空", "SalAIServiceImpl_36", "scmc-sm-mservice", new Object[0]));
        }

        // 设置默认值
        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        boolean hasNumberFilter = number != null && !number.trim().isEmpty();
        boolean hasNameFilter = name != null && !name.trim().isEmpty();
        log.info("分页查询行类型: bizTypeId={}, pageIndex={}, pageSize={}, number={}, name={}",
                bizTypeId, pageIndex, pageSize, number, name);

        // 获取业务类型下的默认行类型ID
        Long defaultLineTypeId = null;
        DynamicObject defaultLineType = BizTypeHelper.getDefaultLineTypeObject(bizTypeId);
        if (defaultLineType != null) {
            defaultLineTypeId = (Long) defaultLineType.getPkValue();
        }

        // 获取业务类型下的所有行类型ID
        List<Long> lineTypeIds = BizTypeHelper.getAllLineTypes(bizTypeId);
        if (lineTypeIds == null || lineTypeIds.isEmpty()) {
            log.warn("未找到业务类型下的行类型: bizTypeId={}", bizTypeId);
            // 返回空结果
            Map<String, Object> result = new HashMap<>(8);
            result.put("list", new ArrayList<>());
            result.put("defaultLineTypeId", defaultLineTypeId);
            result.put("totalCount", 0);
            result.put("pageIndex", pageIndex);
            result.put("pageSize", pageSize);
            return result;
        }

        // 构建查询条件：只允许系统中可用的
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", lineTypeIds));
        // A line type linked to the business type but disabled is left out of the list, though it
        // can still be the reported default.
        filters.add(new QFilter("enable", "=", "1"));

        if (hasNumberFilter) {
            filters.add(new QFilter("number", "like", number.trim() + "%"));
        }
        if (hasNameFilter) {
            filters.add(new QFilter("name", "like", name.trim() + "%"));
        }

        // 查询行类型数据
        DynamicObject[] lineTypeArray = BusinessDataServiceHelper.load(
                "bd_linetype",
                "id,number,name",
                filters.toArray(new QFilter[0]),
                "id",
                pageIndex,
                pageSize);

        // 构建返回结果
        List<Map<String, Object>> lineTypeList = new ArrayList<>();
        if (lineTypeArray != null && lineTypeArray.length > 0) {
            for (DynamicObject lineType : lineTypeArray) {
                Map<String, Object> lineTypeInfo = new HashMap<>(8);
                lineTypeInfo.put("id", lineType.getPkValue());
                lineTypeInfo.put("number", lineType.getString("number"));
                lineTypeInfo.put("name", lineType.getString("name"));
                lineTypeInfo.put("isDefault",
                        defaultLineTypeId != null && defaultLineTypeId.equals(lineType.getPkValue()));
                lineTypeList.add(lineTypeInfo);
            }
        }

        log.info("查询到行类型数量: {}", lineTypeList.size());

        Map<String, Object> result = new HashMap<>(8);
        result.put("list", lineTypeList);
        result.put("defaultLineTypeId", defaultLineTypeId);
        result.put("totalCount", lineTypeArray != null ? lineTypeArray.length : 0);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * 分页查询销售物料 用于分批次获取销售物料，避免一次性返回大量数据
     * <p>
     * 核心流程：
     * 1. 入参：组织 + 销售单据类型 + 业务类型。
     * 2. 核心解析：解析业务类型下分录的允许物料范围。
     * 3. 物料过滤：查询满足行类型筛选条件的物料
     *
     * @param orgId      销售组织ID（可选，不传则取当前登录组织）
     * @param billTypeId 销售单据类型ID（可选，不传则取 sm_salorder 的默认单据类型）
     * @param bizTypeId  业务类型ID（必填）
     * @param lineTypeId 行类型ID（可选）
     * @param pageIndex  页码（从0开始）
     * @param pageSize   每页记录数
     * @param number     物料编码模糊查询条件（可选）
     * @param name       物料名称模糊查询条件（可选）
     * @return 包含列表和分页信息的Map
     */
    public Map<String, Object> queryMaterialList(Long orgId, Long billTypeId, Long bizTypeId, Long lineTypeId,
                                                    Integer pageIndex, Integer pageSize, String number, String name) {
        // 参数校验
        if (bizTypeId == null) {
            // Pages sales-material records that are usable by the organization, enabled, allowed
            // by the bill, business and line type rules from MaterialHelper, and optionally
            // matched by master number or name substring. Each item returns the sales-material id
            // plus masterId, and base and sales unit details when present.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("业务类型ID不能为空", "SalAIServiceImpl_36", "scmc-sm-mservice", new Object[0]));
        }

        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        // 如果 billTypeId 为空，默认使用 sm_salorder 的默认单据类型
        if (billTypeId == null) {
            // Default bill type: the first one flagged isdefault, else the first in the map's
            // order. If the map is empty billTypeId stays null and the line-type filters below are
            // skipped.
            Map<Object, DynamicObject> billTypeMap = BillTypeHelper.getBillTypesByEntity(ENTITY_SALORDER);
            if (billTypeMap != null && !billTypeMap.isEmpty()) {
                for (DynamicObject bt : billTypeMap.values()) {
                    if (bt.getBoolean("isdefault")) {
                        billTypeId = (Long) bt.getPkValue();
                        break;
                    }
                }
                if (billTypeId == null) {
                    billTypeId = (Long) billTypeMap.values().iterator().next().getPkValue();
                }
            }
            log.info("billTypeId未传，自动取默认单据类型: billTypeId={}", billTypeId);
        }

        boolean hasNumberFilter = number != null && !number.trim().isEmpty();
        boolean hasNameFilter = name != null && !name.trim().isEmpty();
        log.info(
                "分页查询物料: orgId={}, billTypeId={}, bizTypeId={}, lineTypeId={}, pageIndex={}, pageSize={}, number={}, name={}",
                orgId, billTypeId, bizTypeId, lineTypeId, pageIndex, pageSize, number, name);

        List<QFilter> filters = new ArrayList<>();
        // 如果orgId为空则取当前登录组织
        if (orgId == null) {
            // Without a request context the organization becomes 0, which is still passed to the
            // visibility filter.
            orgId = RequestContext.get() == null ? 0L : RequestContext.get().getOrgId();
        }
        // 按组织过滤销售物料的可用范围
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialsalinfo", orgId);
        filters.add(bdFilter);
        // 进一步校验物料启用状态
        filters.add(new QFilter("enable", "=", "1"));

        // 使用 MaterialHelper 获取物料行类型过滤条件
        if (billTypeId != null && bizTypeId != null) {
            // MaterialHelper may return several filters; all are ANDed with the rest, so they can
            // only narrow the result.
            List<QFilter> lineTypeFilters = MaterialHelper.getQFilterByLineType(billTypeId, bizTypeId, lineTypeId, true);
            if (lineTypeFilters != null && !lineTypeFilters.isEmpty()) {
                filters.addAll(lineTypeFilters);
            }
        }
        // 根据物料编码或名称过滤
        if (hasNumberFilter) {
            // Number and name match the master record's fields as substrings, unlike the prefix
            // matching of the currency, exchange-rate table, line type and unit lists.
            filters.add(new QFilter("masterid.number", "like", "%" + number.trim() + "%"));
        }
        if (hasNameFilter) {
            filters.add(new QFilter("masterid.name", "like", "%" + name.trim() + "%"));
        }

        // 前端需要属性：id,masterid,masterid.baseunit,salesunit
        DynamicObject[] materialArray = BusinessDataServiceHelper.load(
                "bd_materialsalinfo",
                "id,masterid,masterid.baseunit,salesunit",
                filters.toArray(new QFilter[0]),
                "id",
                pageIndex,
                pageSize);

        // 构建返回结果
        List<Map<String, Object>> materialList = new ArrayList<>();
        if (materialArray != null && materialArray.length > 0) {
            for (DynamicObject material : materialArray) {
                Map<String, Object> materialInfo = new HashMap<>(16);
                // 销售物料ID
                materialInfo.put("id", material.getPkValue());
                // 物料主数据对象
                DynamicObject masterObj = material.getDynamicObject("masterid");
                // id is the sales-material record and masterId the material master; queryUnitList
                // expects masterId, not id.
                if (masterObj != null) {
                    materialInfo.put("masterId", masterObj.getPkValue());
                    materialInfo.put("number", masterObj.getString("number"));
                    materialInfo.put("name", masterObj.getString("name"));
                    // 基本单位
                    DynamicObject baseUnit = masterObj.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        materialInfo.put("baseUnitId", baseUnit.getPkValue());
                        materialInfo.put("baseUnitNumber", baseUnit.getString("number"));
                        materialInfo.put("baseUnitName", baseUnit.getString("name"));
                    }
                }
                // 销售单位
                DynamicObject salesUnit = material.getDynamicObject("salesunit");
                if (salesUnit != null) {
                    materialInfo.put("salesUnitId", salesUnit.getPkValue());
                    materialInfo.put("salesUnitNumber", salesUnit.getString("number"));
                    materialInfo.put("salesUnitName", salesUnit.getString("name"));
                }
                materialList.add(materialInfo);
            }
        }

        log.info("查询到物料数量: {}", materialList.size());

        Map<String, Object> result = new HashMap<>(8);
        result.put("list", materialList);
        // totalCount is the length of this page, as in the other paged lists.
        result.put("totalCount", materialArray != null ? materialArray.length : 0);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * 通过 ID 集合精确查询销售物料（同样按组织和行类型过滤）
     * <p>
     * 与 queryMaterialList 的区别：
     * 1. queryMaterialList 适用于分页列表查询（分页、编码/名称模糊搜索）
     * 2. queryMaterialByIds 适用于精确查询（已知物料ID，批量获取详情），返回全部匹配记录，不分页
     *
     * @param orgId         销售组织ID（可选，不传则取当前登录组织）
     * @param billTypeId    销售单据类型ID（可选，不传则取 sm_salorder 的默认单据类型）
     * @param bizTypeId     业务类型ID（必填）
     * @param lineTypeId    行类型ID（可选）
     * @param materialIds   物料ID集合（必填，按 ID 精确查询）
     * @return 匹配的物料列表（仅包含查询到的记录，未找到的 ID 不返回）
     */
    public List<Map<String, Object>> queryMaterialByIds(Long orgId, Long billTypeId, Long bizTypeId, Long lineTypeId,
                                                        List<Long> materialIds) {
        // 参数校验
        if (bizTypeId == null) {
            // Returns, unpaged, the sales-material records among materialIds that pass the same
            // organization, enabled and line-type filters as queryMaterialList. Ids that fail a
            // filter or do not exist are simply absent, so a caller must compare the result with
            // its input to spot them. The ids are matched against the sales-material id, not the
            // master id.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("业务类型ID不能为空", "SalAIServiceImpl_36", "scmc-sm-mservice", new Object[0]));
        }
        if (materialIds == null || materialIds.isEmpty()) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("物料ID列表不能为空。", "SalAIServiceImpl_39", "scmc-sm-mservice", new Object[0]));
        }

        // 如果 billTypeId 为空，默认使用 sm_salorder 的默认单据类型
        if (billTypeId == null) {
            // Same default-bill-type rule as queryMaterialList; changing one without the other
            // would make the two queries filter differently.
            Map<Object, DynamicObject> billTypeMap = BillTypeHelper.getBillTypesByEntity(ENTITY_SALORDER);
            if (billTypeMap != null && !billTypeMap.isEmpty()) {
                for (DynamicObject bt : billTypeMap.values()) {
                    if (bt.getBoolean("isdefault")) {
                        billTypeId = (Long) bt.getPkValue();
                        break;
                    }
                }
                if (billTypeId == null) {
                    billTypeId = (Long) billTypeMap.values().iterator().next().getPkValue();
                }
            }
            log.info("billTypeId未传，自动取默认单据类型: billTypeId={}", billTypeId);
        }

        log.info(
                "按ID精确查询物料: orgId={}, billTypeId={}, bizTypeId={}, lineTypeId={}, materialIds={}",
                orgId, billTypeId, bizTypeId, lineTypeId, materialIds);

        // 构建查询条件（与 queryMaterialList 一致，但不含编码/名称过滤和分页）
        List<QFilter> filters = new ArrayList<>();
        // 如果orgId为空则取当前登录组织
        if (orgId == null) {
            orgId = RequestContext.get() == null ? 0L : RequestContext.get().getOrgId();
        }
        // 按组织过滤销售物料的可用范围
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialsalinfo", orgId);
        filters.add(bdFilter);
        // 进一步校验物料启用状态
        filters.add(new QFilter("enable", "=", "1"));

        // 行类型过滤
        if (billTypeId != null && bizTypeId != null) {
            List<QFilter> lineTypeFilters = MaterialHelper.getQFilterByLineType(billTypeId, bizTypeId, lineTypeId, true);
            if (lineTypeFilters != null && !lineTypeFilters.isEmpty()) {
                filters.addAll(lineTypeFilters);
            }
        }

        // 按物料ID精确过滤
        filters.add(new QFilter("id", "in", materialIds));

        // 加载物料数据（不分页）
        DynamicObject[] materialArray = BusinessDataServiceHelper.load(
                "bd_materialsalinfo",
                "id,masterid,masterid.baseunit,salesunit",
                filters.toArray(new QFilter[0]));

        // 构建返回结果（字段结构与 queryMaterialList 一致）
        List<Map<String, Object>> materialList = new ArrayList<>();
        if (materialArray != null && materialArray.length > 0) {
            for (DynamicObject material : materialArray) {
                Map<String, Object> materialInfo = new HashMap<>(16);
                // 销售物料ID
                materialInfo.put("id", material.getPkValue());
                // 物料主数据对象
                DynamicObject masterObj = material.getDynamicObject("masterid");
                if (masterObj != null) {
                    materialInfo.put("masterId", masterObj.getPkValue());
                    materialInfo.put("number", masterObj.getString("number"));
                    materialInfo.put("name", masterObj.getString("name"));
                    // 基本单位
                    DynamicObject baseUnit = masterObj.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        materialInfo.put("baseUnitId", baseUnit.getPkValue());
                        materialInfo.put("baseUnitNumber", baseUnit.getString("number"));
                        materialInfo.put("baseUnitName", baseUnit.getString("name"));
                    }
                }
                // 销售单位
                DynamicObject salesUnit = material.getDynamicObject("salesunit");
                if (salesUnit != null) {
                    materialInfo.put("salesUnitId", salesUnit.getPkValue());
                    materialInfo.put("salesUnitNumber", salesUnit.getString("number"));
                    materialInfo.put("salesUnitName", salesUnit.getString("name"));
                }
                materialList.add(materialInfo);
            }
        }

        log.info("按ID查询到物料数量: {}", materialList.size());
        return materialList;
    }

    /**
     * 分页查询计量单位列表 用于分批获取物料可用的计量单位，避免一次性返回大量数据
     * <p>
     * 核心流程：
     * 1. 入参：物料主数据ID（必填）、物料基本单位ID（可选，默认0）、分页参数、编码/名称前缀查询。
     * 2. 获取物料可用计量单位：通过 BaseDataServiceHelper.getAssistMUListResult() 获取
     * 3. 分页查询单位：直接查询单位实体进行分页
     *
     * @param materialMasterId 物料主数据ID（必填）
     * @param baseUnitId       物料基本单位ID（可选，默认0）
     * @param pageIndex        页码（从0开始，默认0）
     * @param pageSize         每页记录数（默认20）
     * @param number           单位编码（前缀查询，可选）
     * @param name             单位名称（前缀查询，可选）
     * @return 包含列表和分页信息的Map
     */
    public Map<String, Object> queryUnitList(Long materialMasterId, Long baseUnitId,
                                             Integer pageIndex, Integer pageSize, String number, String name) {
        // 参数校验
        if (materialMasterId == null) {
            // Pages the measurement units a material may use, limited to the ids
            // BaseDataServiceHelper.getAssistMUListResult gives for the material master and base
            // unit, with prefix filters. A null baseUnitId is sent as 0. No usable units gives an
            // empty page; otherwise each unit returns id, number, name and precision.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("物料主数据ID不能为空", "SalAIServiceImpl_37", "scmc-sm-mservice", new Object[0]));
        }

        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        // baseUnitId 可选，默认为 0
        if (baseUnitId == null) {
            baseUnitId = 0L;
        }

        boolean hasNumberFilter = number != null && !number.trim().isEmpty();
        boolean hasNameFilter = name != null && !name.trim().isEmpty();
        log.info(
                "分页查询计量单位: materialMasterId={}, baseUnitId={}, pageIndex={}, pageSize={}, number={}, name={}",
                materialMasterId, baseUnitId, pageIndex, pageSize, number, name);

        // 获取物料可用的计量单位ID列表
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialMasterId, baseUnitId, "1");
        if (unitIds == null || unitIds.isEmpty()) {
            log.warn("未找到物料可用计量单位: materialMasterId={}, baseUnitId={}", materialMasterId, baseUnitId);
            // 返回空结果
            Map<String, Object> result = new HashMap<>(8);
            result.put("list", new ArrayList<>());
            result.put("totalCount", 0);
            result.put("pageIndex", pageIndex);
            result.put("pageSize", pageSize);
            return result;
        }

        // 构建查询条件：在可用计量单位范围内
        List<QFilter> filters = new ArrayList<>();
        // The helper's id list bounds the query, so the prefix filters narrow only within the
        // material's own units.
        filters.add(new QFilter("id", "in", unitIds));
        if (hasNumberFilter) {
            filters.add(new QFilter("number", "like", number.trim() + "%"));
        }
        if (hasNameFilter) {
            filters.add(new QFilter("name", "like", name.trim() + "%"));
        }

        // 查询计量单位数据
        DynamicObject[] unitArray = BusinessDataServiceHelper.load(
                "bd_measureunits",
                "id,number,name,precision",
                filters.toArray(new QFilter[0]),
                "id",
                pageIndex,
                pageSize);

        // 构建返回结果
        List<Map<String, Object>> unitList = new ArrayList<>();
        if (unitArray != null && unitArray.length > 0) {
            for (DynamicObject unit : unitArray) {
                Map<String, Object> unitInfo = new HashMap<>(8);
                unitInfo.put("id", unit.getPkValue());
                unitInfo.put("number", unit.getString("number"));
                unitInfo.put("name", unit.getString("name"));
                unitInfo.put("precision", unit.getInt("precision"));
                unitList.add(unitInfo);
            }
        }

        log.info("查询到计量单位数量: {}", unitList.size());

        Map<String, Object> result = new HashMap<>(8);
        result.put("list", unitList);
        result.put("totalCount", unitArray != null ? unitArray.length : 0);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * Maps bill status A, B and C to localized titles whose default texts mean draft, submitted
     * and audited; any other code comes back unchanged, and null stays null.
     */
    private String getStatusTitle(String status) {
        if ("A".equals(status)) {
            return ResManager.loadKDString("暂存", "SalAIServiceImpl_0", "scmc-sm-mservice", new Object[0]);
        } else if ("B".equals(status)) {
            return ResManager.loadKDString("已提交", "SalAIServiceImpl_1", "scmc-sm-mservice", new Object[0]);
        } else if ("C".equals(status)) {
            return ResManager.loadKDString("已审核", "SalAIServiceImpl_2", "scmc-sm-mservice", new Object[0]);
        }
        return status;
    }
}
