/*
 * Drives the sales assistant service against the ai.json fixture and checks its answers field by
 * field. It covers sale-price lookup, pushing sales orders down to delivery notices at a chosen
 * stopping status, submitting and auditing notices, filtered order and notice queries, an unsaved
 * default order, the default sales org, and the exact IllegalArgumentException messages for
 * missing parameters. Push tests read the stored notices back through BusinessDataServiceHelper
 * and count them with QueryServiceHelper, so their counts rest on the fixture's two notices and
 * three orders. The map and list builders assemble the nested parameter maps, and assertDec
 * compares decimals by value so scale never matters.
 */
package kd.scmc.sm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostRunner;
import kd.scmc.sm.testkit.Fixture;

/** The assistant service's prices, pushes, bill operations, queries and default order, and the messages of its required parameters. */
public class SalAIServiceImplTest {

    /**
     * JUnit builds a new instance of this class for every test, so each test gets its own service
     * object.
     */
    private final SalAIServiceImpl service = new SalAIServiceImpl();

    @Before
    public void setUp() {
        // Loads ai.json before every test. The ids, counts and statuses expected below (orders 301
        // to 303, notices 401 and 402, customer 91, org 1) are all judged against that starting
        // data.
        Fixture.load("ai.json");
    }

    @Test
    public void querySalePriceReadsOnlyAuditedEnabledEffectiveLists() {
        // For customer 91 in org 1 with material 71, exactly one price list row (201) qualifies.
        // Its price 100 against price-with-tax 113 is a 13% markup.
        List<Map<String, Object>> prices = service.querySalePrice(1L, 91L, new HashSet<>(Arrays.asList(71L)));
        assertEquals(1, prices.size());
        Map<String, Object> p = prices.get(0);
        assertEquals(201L, p.get("priceListId"));
        assertEquals("M001", p.get("materialNumber"));
        assertDec("100", (BigDecimal) p.get("price"));
        assertDec("113", (BigDecimal) p.get("priceandtax"));
        assertEquals("CNY", p.get("currencyNumber"));
        assertEquals("BOX", p.get("unitNumber"));
        // The expiry date comes back as a yyyy-MM-dd String, not as a Date.
        assertEquals("2099-12-31", p.get("expiryDate"));
        // another customer's, or no materials: nothing
        assertTrue(service.querySalePrice(1L, 92L, new HashSet<>(Arrays.asList(71L))).isEmpty());
        assertTrue(service.querySalePrice(1L, 91L, Collections.<Long>emptySet()).isEmpty());
    }

    // audit with overrides, amounts and limits recomputed
    @Test
    public void pushOrderAppliesOverridesRecomputesAndAudits() {
        // Locates order row 311 by its entry id and overrides only its qty, setting it to 3.
        Map<String, Object> locById = map("entryId", 311L, "overrides", map("qty", new BigDecimal("3")));
        // Locates a row by field value instead: material 72 is row 312. It sets that row's
        // warehouse by number, and W01 resolves to warehouse id 95 below.
        Map<String, Object> locByField = map("matchFields", map("material", 72L),
                "overrides", map("warehouse_number", "W01"));
        // billOverrides sets header fields on the notice. The unknown key nosuchfield does not
        // make the push fail, since success is still TRUE.
        Map<String, Object> result = push(map("orderIds", list(301L), "targetAction", "audit",
                "billOverrides", map("receiveaddress", "Dock 7", "nosuchfield", "x"),
                "entryLocators", list(locById, locByField)));

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(1, result.get("targetBillCount"));
        Map<?, ?> info = (Map<?, ?>) ((List<?>) result.get("targetBills")).get(0);
        // Target action audit carries the notice all the way to status C, both in the returned
        // info and in the stored bill.
        assertEquals("C", info.get("deliverNoticeBillStatus"));
        DynamicObject dn = BusinessDataServiceHelper.loadSingle(info.get("deliverNoticeId"), "sm_delivernotice");
        assertEquals("C", dn.getString("billstatus"));
        assertEquals("Dock 7", dn.getString("receiveaddress"));
        assertEquals(91L, dn.getLong("customer_id"));
        DynamicObject bolt = row(dn, 311L);
        // Notice rows are found by srcbillentryid, and srcbillid links each row back to order 301.
        assertEquals(301L, bolt.getLong("srcbillid"));
        assertDec("3", bolt.getBigDecimal("qty"));
        // Worked numbers for row 311 after qty 3. Base qty 30 is 3 × 10, the unit-to-base ratio.
        // The delivery limits 3.3 and 2.85 are 3 × 1.1 and 3 × 0.95, and their base forms 33 and
        // 28.5 scale by the same 10. Amount 300 is 3 × 100, and amountandtax 339 is 300 × 1.13.
        assertDec("30", bolt.getBigDecimal("baseqty"));
        assertDec("3.3", bolt.getBigDecimal("deliverqtyup"));
        assertDec("2.85", bolt.getBigDecimal("deliverqtydown"));
        assertDec("33", bolt.getBigDecimal("deliverbaseqtyup"));
        assertDec("28.5", bolt.getBigDecimal("deliverbaseqtydown"));
        assertDec("300", bolt.getBigDecimal("amount"));
        assertDec("339", bolt.getBigDecimal("amountandtax"));
        // Row 311 got no warehouse override, so its warehouse id stays 0, while the field-matched
        // row 312 takes 95 from W01.
        assertEquals(0L, bolt.getLong("warehouse_id"));
        assertEquals(95L, row(dn, 312L).getLong("warehouse_id"));
        // Header totals are re-summed from the rows: 325 − 300 leaves 25 from row 312, and 367.25
        // − 339 leaves 28.25, which is 25 × 1.13.
        assertDec("325", dn.getBigDecimal("totalamount"));
        assertDec("367.25", dn.getBigDecimal("totalallamount"));
    }

    // push leaves unsaved, save and submit stop at A and B
    @Test
    public void pushOrderStopsAtTargetAction() {
        Map<String, Object> pushed = push(map("orderIds", list(301L), "targetAction", "push"));
        assertEquals(Boolean.TRUE, pushed.get("success"));
        Map<?, ?> info = (Map<?, ?>) ((List<?>) pushed.get("targetBills")).get(0);
        // The message text must match exactly. No notice id is returned, and the stored count
        // stays at the fixture's two.
        assertEquals("下推成功（未保存）", info.get("message"));
        assertNull(info.get("deliverNoticeId"));
        assertEquals(2, noticeCount());

        // Save and submit each store one notice, at statuses A and B, so the two extra notices
        // make four.
        assertEquals("A", storedStatus(push(map("orderIds", list(301L), "targetAction", "save"))));
        assertEquals("B", storedStatus(push(map("orderIds", list(301L), "targetAction", "submit"))));
        assertEquals(4, noticeCount());
    }

    // orders that can't be pushed, a bad locator
    @Test
    public void pushOrderReportsWhatCannotBePushed() {
        // Neither order can be pushed, so the call fails. The message gives each order's reason by
        // bill number: SO-002 for its status and SO-003 for being closed.
        Map<String, Object> refused = push(map("orderIds", list(302L, 303L), "targetAction", "save"));
        assertEquals(Boolean.FALSE, refused.get("success"));
        String msg = (String) refused.get("message");
        assertTrue(msg, msg.contains("订单[SO-002]状态不是已审核，无法下推"));
        assertTrue(msg, msg.contains("订单[SO-003]已关闭，无法下推"));

        // With one good order in the list, the push succeeds for 301 alone. sourceOrderIds lists
        // only 301, and the refused 302 turns into one warning.
        Map<String, Object> partly = push(map("orderIds", list(301L, 302L), "targetAction", "save"));
        assertEquals(Boolean.TRUE, partly.get("success"));
        assertEquals(list(301L), partly.get("sourceOrderIds"));
        assertEquals(1, ((List<?>) partly.get("warnings")).size());

        // Without orderIds the push is refused with this message rather than throwing.
        assertEquals("请提供销售订单ID", push(map("targetAction", "save")).get("message"));

        // A matchFields key that names no field fails the whole push, and the message names that
        // key in brackets.
        Map<String, Object> badLocator = push(map("orderIds", list(301L), "targetAction", "save",
                "entryLocators", list(map("matchFields", map("nosuch", 1L), "overrides", map("qty", BigDecimal.ONE)))));
        assertEquals(Boolean.FALSE, badLocator.get("success"));
        assertTrue((String) badLocator.get("message"), ((String) badLocator.get("message")).contains("[nosuch]"));
        // Three is the fixture's two notices plus the one saved for 301 in the partial push; the
        // failed call stored none.
        assertEquals(3, noticeCount());

        // an order pushed and saved before a later one fails is still reported
        HostRunner.loadData("{\"data\": {\"sm_salorder\": [{\"id\": 300, \"billno\": \"SO-000\", \"billstatus\": \"C\","
                + " \"closestatus\": \"A\", \"org\": 1, \"customer\": 91}]}}");
        // Order 300 is loaded as audited (C) and open (A) for customer 91, with no rows, and is
        // listed before 301.
        Map<String, Object> laterFails = push(map("orderIds", list(300L, 301L), "targetAction", "save",
                "entryLocators", list(map("matchFields", map("nosuch", 1L), "overrides", map("qty", BigDecimal.ONE)))));
        assertEquals(Boolean.FALSE, laterFails.get("success"));
        // Even though success is FALSE, targetBills still carries the notice saved for order 300,
        // and that stored notice is at status A.
        Map<?, ?> saved = (Map<?, ?>) ((List<?>) laterFails.get("targetBills")).get(0);
        assertEquals(300L, saved.get("sourceOrderId"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(saved.get("deliverNoticeId"), "sm_delivernotice")
                .getString("billstatus"));
    }

    @Test
    public void submitThenAuditMovesStatusAndReportsWrongStatus() {
        // Submit moves notice 401 to B, and audit then moves it to C. successCount counts the
        // notices that went through.
        Map<String, Object> submitted = service.submitDeliverNotice(list(401L));
        assertEquals(Boolean.TRUE, submitted.get("success"));
        assertEquals(1, submitted.get("successCount"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(401L, "sm_delivernotice").getString("billstatus"));

        assertEquals(Boolean.TRUE, service.auditDeliverNotice(list(401L)).get("success"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(401L, "sm_delivernotice").getString("billstatus"));

        // Resubmitting the audited 401 together with 402 refuses both. success is FALSE,
        // successCount is 0, the errors text names each notice by bill number, and 401 stays at C.
        Map<String, Object> again = service.submitDeliverNotice(list(401L, 402L));
        assertEquals(Boolean.FALSE, again.get("success"));
        assertEquals(0, again.get("successCount"));
        String errors = (String) again.get("errors");
        assertTrue(errors, errors.contains("DN-001") && errors.contains("DN-002"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(401L, "sm_delivernotice").getString("billstatus"));
    }

    @Test
    public void querySalOrderFiltersOrdersAndRows() {
        // Each map is a separate filter. Together the four return three orders, SO-001 to SO-003,
        // in that order.
        List<Map<String, Object>> found = service.querySalOrder(list(
                map("customerNumber", "C001", "materialNumber", "M001"),
                map("customerName", "Acme", "billStatus", "A"),
                map("billNo", "SO-003", "closeStatus", "B"),
                map("closeStatus", "A")));
        assertEquals(3, found.size());
        Map<String, Object> so1 = found.get(0);
        assertEquals("SO-001", so1.get("billNo"));
        // The status comes back with a display title as well as its code.
        assertEquals("已审核", so1.get("billStatusTitle"));
        assertEquals("Acme Trading", so1.get("customerName"));
        // The first map's material filter narrows SO-001's rows to the single M001 row, entry 311,
        // whose amount is 200.
        List<?> entries = (List<?>) so1.get("entries");
        assertEquals(1, entries.size());
        Map<?, ?> e = (Map<?, ?>) entries.get(0);
        assertEquals(311L, e.get("entryId"));
        assertEquals("BOX", e.get("unitNumber"));
        assertDec("200", (BigDecimal) e.get("amount"));
        assertEquals("SO-002", found.get(1).get("billNo"));
        assertEquals("SO-003", found.get(2).get("billNo"));
    }

    @Test
    public void queryDeliverNoticeGivesCustomerEntriesAndWarehouse() {
        // Material M001 plus status A matches only DN-001. The customer, receive address and
        // per-row unit and warehouse come back as numbers and names.
        List<Map<String, Object>> found = service.queryDeliverNotice(list(map("materialNumber", "M001",
                "billStatus", "A")));
        assertEquals(1, found.size());
        Map<String, Object> dn = found.get(0);
        assertEquals("DN-001", dn.get("billNo"));
        assertEquals("C001", dn.get("customerNumber"));
        assertEquals("Gate 1", dn.get("receiveAddress"));
        List<?> entries = (List<?>) dn.get("entries");
        assertEquals(2, entries.size());
        // Both rows of DN-001 are returned, and the second is the M001 one. Its delivery date is
        // formatted as yyyy-MM-dd.
        Map<?, ?> bolt = (Map<?, ?>) entries.get(1);
        assertEquals("M001", bolt.get("materialNumber"));
        assertEquals("BOX", bolt.get("unitNumber"));
        assertEquals("W01", bolt.get("warehouseNumber"));
        assertEquals("Main store", bolt.get("warehouseName"));
        assertEquals("2026-03-10", bolt.get("deliveryDate"));
    }

    @Test
    public void createDefaultOrderCompletesWithoutSaving() {
        // The second material map has no materialId and is dropped, so one row results. Price 100
        // and tax rate 81 drive the amounts checked below.
        DynamicObject order = service.createDefaultOrder(map("orgId", 1L, "customerId", 91L, "comment", "rush",
                "bizDate", "2026-04-01", "materials", list(
                        map("materialId", 71L, "qty", 2L, "price", new BigDecimal("100"), "taxrateId", 81L),
                        map("qty", 9L))));
        // A zero primary key and the unchanged count of three stored orders show that the order is
        // built but never saved.
        assertEquals(0L, order.getPkValue());
        assertEquals(3, QueryServiceHelper.query("sm_salorder", "id", null).size());
        assertEquals(1L, order.getLong("org_id"));
        assertEquals(91L, order.getLong("customer_id"));
        assertEquals("A", order.getString("billstatus"));
        // istax was not passed and comes back false. Bill type 11, settle currency 31 and
        // exchange-rate table 41 are filled in as defaults.
        assertFalse(order.getBoolean("istax"));
        assertEquals(11L, order.getLong("billtype_id"));
        assertEquals(31L, order.getLong("settlecurrency_id"));
        assertEquals(41L, order.getLong("exratetable_id"));
        assertEquals("rush", order.getString("comment"));
        assertEquals("2026-04-01", new SimpleDateFormat("yyyy-MM-dd").format(order.getDate("bizdate")));
        DynamicObjectCollection rows = order.getDynamicObjectCollection("billentry");
        assertEquals(1, rows.size());
        DynamicObject r = rows.get(0);
        assertEquals(1, r.getInt("seq"));
        assertEquals(71L, r.getLong("material_id"));
        // With no unitId the row takes sales unit 52 and base unit 51, and qty 2 becomes base qty
        // 20, a ratio of 10.
        assertEquals(52L, r.getLong("unit_id"));
        assertEquals(51L, r.getLong("baseunit_id"));
        assertDec("20", r.getBigDecimal("baseqty"));
        // Worked: priceandtax 113 is price 100 × 1.13 under tax rate 81. Amount is 2 × 100 = 200,
        // and amountandtax is 200 × 1.13 = 226. The header totals equal the single row.
        assertDec("113", r.getBigDecimal("priceandtax"));
        assertDec("200", r.getBigDecimal("amount"));
        assertDec("226", r.getBigDecimal("amountandtax"));
        assertDec("200", order.getBigDecimal("totalamount"));
        assertDec("226", order.getBigDecimal("totalallamount"));

        // a unit given for the line is its sales unit; the base qty is converted from it
        r = service.createDefaultOrder(map("orgId", 1L, "customerId", 91L, "materials", list(
                map("materialId", 71L, "qty", 2L, "unitId", 51L)))).getDynamicObjectCollection("billentry").get(0);
        // Here unitId 51 is the base unit itself, so the ratio is 1 and base qty equals qty 2.
        assertEquals(51L, r.getLong("unit_id"));
        assertEquals(51L, r.getLong("baseunit_id"));
        assertDec("2", r.getBigDecimal("baseqty"));
    }

    @Test
    public void queryDefaultSalOrgPrefersCurrentPermittedOrg() {
        // With the request context's starting org, the default is the org numbered S01. After
        // switching to org 2, org 2 itself is returned. Org 3 is passed over, and the service
        // falls back to org 1, Sales North.
        assertEquals("S01", service.queryDefaultSalOrg().get("number"));
        // setOrgId changes the shared request context, and every later call in this test reads it.
        RequestContext.get().setOrgId(2L);
        assertEquals(2L, service.queryDefaultSalOrg().get("id"));
        RequestContext.get().setOrgId(3L);
        Map<String, Object> org = service.queryDefaultSalOrg();
        assertEquals(1L, org.get("id"));
        assertEquals("Sales North", org.get("name"));
    }

    @Test
    public void requiredParametersAreRejectedWithTheirMessages() {
        // Each call must throw IllegalArgumentException with exactly this text; any other
        // exception type fails the test.
        String org = "销售组织ID不能为空";
        String bizType = "业务类型ID不能为空";
        rejects(org, () -> service.createDefaultOrder(map("customerId", 91L, "materials", list(map("materialId", 71L)))));
        rejects("客户ID不能为空", () -> service.createDefaultOrder(map("orgId", 1L, "materials", list(map("materialId", 71L)))));
        rejects("物料列表不能为空", () -> service.createDefaultOrder(map("orgId", 1L, "customerId", 91L)));
        // With isTax true, every material needs a taxrateId, and material 72 lacks one.
        rejects("含税时税率ID不能为空", () -> service.createDefaultOrder(map("orgId", 1L, "customerId", 91L, "isTax", true,
                "materials", list(map("materialId", 71L, "taxrateId", 81L), map("materialId", 72L)))));
        // The only material has no materialId, so no valid row remains.
        rejects("没有有效的物料分录", () -> service.createDefaultOrder(map("orgId", 1L, "customerId", 91L,
                "materials", list(map("qty", 1L)))));
        rejects(org, () -> service.queryCustomerList(null, 0, 20, null, null));
        rejects(org, () -> service.queryCurrencyList(null, 0, 20, null, null));
        rejects(org, () -> service.queryExRateTableList(null, 0, 20, null, null));
        rejects("单据实体标识不能为空", () -> service.queryBizTypes("", 11L));
        rejects("单据类型ID不能为空", () -> service.queryBizTypes("sm_salorder", null));
        // The business type id is the first argument of the line-type list and the third of the
        // material queries; null there gives this message.
        rejects(bizType, () -> service.queryLineTypeList(null, 0, 20, null, null));
        rejects(bizType, () -> service.queryMaterialList(1L, 11L, null, null, 0, 20, null, null));
        rejects(bizType, () -> service.queryMaterialByIds(1L, 11L, null, null, list(71L)));
        // With business type 25 given, an empty id list is rejected. This message ends with a
        // full-width stop, which the exact comparison requires.
        rejects("物料ID列表不能为空。", () -> service.queryMaterialByIds(1L, 11L, 25L, null, new ArrayList<Long>()));
        rejects("物料主数据ID不能为空", () -> service.queryUnitList(null, null, 0, 20, null, null));
    }

    // ---- helpers

    private Map<String, Object> push(Map<String, Object> param) {
        // Wraps one parameter map in a list and insists that exactly one result comes back.
        List<Map<String, Object>> results = service.pushOrderToDeliverNotice(list(param));
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static String storedStatus(Map<String, Object> result) {
        // Fails with the whole result as its message if the push did not succeed. Otherwise it
        // reads the status from the stored notice, not from the result.
        assertEquals(result.toString(), Boolean.TRUE, result.get("success"));
        Object id = ((Map<?, ?>) ((List<?>) result.get("targetBills")).get(0)).get("deliverNoticeId");
        return BusinessDataServiceHelper.loadSingle(id, "sm_delivernotice").getString("billstatus");
    }

    private static int noticeCount() {
        // An empty filter array counts every stored notice.
        return QueryServiceHelper.query("sm_delivernotice", "id", new QFilter[0]).size();
    }

    private static DynamicObject row(DynamicObject bill, long srcEntryId) {
        // Finds the notice row copied from the given order entry. fail throws, so the trailing
        // return is never reached.
        for (DynamicObject r : bill.getDynamicObjectCollection("billentry")) {
            if (r.getLong("srcbillentryid") == srcEntryId) {
                return r;
            }
        }
        fail("no row from " + srcEntryId);
        return null;
    }

    private static void rejects(String message, Runnable call) {
        // fail throws AssertionError, which the IllegalArgumentException catch does not swallow,
        // so a call that throws nothing fails the test.
        try {
            call.run();
            fail("expected: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    static void assertDec(String expected, BigDecimal actual) {
        assertNotNull("expected " + expected, actual);
        // compareTo ignores scale, so 3.3 matches 3.30. assertNotNull first turns a missing value
        // into a readable failure instead of a NullPointerException.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    static Map<String, Object> map(Object... kv) {
        // Arguments alternate key and value, and insertion order is kept. Keys must be Strings, an
        // odd count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last
        // value.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        // Copied into an ArrayList so the result can grow or shrink, which the list from
        // Arrays.asList alone cannot.
        return new ArrayList<>(Arrays.asList(items));
    }
}
