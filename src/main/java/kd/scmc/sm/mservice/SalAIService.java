package kd.scmc.sm.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 销售管理AI服务
 */
public interface SalAIService {

    /**
     * 批量查询销售价格（已审核、已启用、在有效期内的价目表）
     */
    List<Map<String, Object>> querySalePrice(Long orgId, Long customerId, Set<Long> materialIds);

    /**
     * 销售订单下推发货通知单，按 targetAction 保存、提交或审核
     */
    List<Map<String, Object>> pushOrderToDeliverNotice(List<Map<String, Object>> paramList);

    /**
     * 提交发货通知单
     */
    Map<String, Object> submitDeliverNotice(List<Long> ids);

    /**
     * 审核发货通知单
     */
    Map<String, Object> auditDeliverNotice(List<Long> ids);

    /**
     * 按条件查询销售订单及其分录
     */
    List<Map<String, Object>> querySalOrder(List<Map<String, Object>> paramList);

    /**
     * 按条件查询发货通知单及其分录
     */
    List<Map<String, Object>> queryDeliverNotice(List<Map<String, Object>> paramList);

    /**
     * 生成一张补全默认值、未保存的销售订单
     */
    DynamicObject createDefaultOrder(Map<String, Object> param);

    /**
     * 查询默认销售组织
     */
    Map<String, Object> queryDefaultSalOrg();

    /**
     * 分页查询销售组织
     */
    Map<String, Object> querySalOrgList(Integer pageIndex, Integer pageSize, String number, String name);

    /**
     * 分页查询客户列表
     */
    Map<String, Object> queryCustomerList(Long orgId, Integer pageIndex, Integer pageSize, String number,
                                          String name);

    /**
     * 查询单据类型
     */
    List<Map<String, Object>> queryBillTypes(String formId);

    /**
     * 查询单据类型下可用的业务类型
     */
    List<Map<String, Object>> queryBizTypes(String formId, Long billTypeId);

    /**
     * 分页查询可用币别
     */
    Map<String, Object> queryCurrencyList(Long orgId, Integer pageIndex, Integer pageSize, String number,
                                          String name);

    /**
     * 分页查询可用汇率表
     */
    Map<String, Object> queryExRateTableList(Long orgId, Integer pageIndex, Integer pageSize, String number,
                                             String name);

    /**
     * 分页查询业务类型下的行类型
     */
    Map<String, Object> queryLineTypeList(Long bizTypeId, Integer pageIndex, Integer pageSize, String number,
                                          String name);

    /**
     * 分页查询可销售物料
     */
    Map<String, Object> queryMaterialList(Long orgId, Long billTypeId, Long bizTypeId, Long lineTypeId,
                                          Integer pageIndex, Integer pageSize, String number, String name);

    /**
     * 按物料ID精确查询可销售物料
     */
    List<Map<String, Object>> queryMaterialByIds(Long orgId, Long billTypeId, Long bizTypeId, Long lineTypeId,
                                                 List<Long> materialIds);

    /**
     * 分页查询物料可用计量单位
     */
    Map<String, Object> queryUnitList(Long materialMasterId, Long baseUnitId,
                                      Integer pageIndex, Integer pageSize, String number, String name);
}
