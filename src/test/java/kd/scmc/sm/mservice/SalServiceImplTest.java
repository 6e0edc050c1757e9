/*
 * Checks the sales service's receipt write-backs and kit expansion against order 100 of
 * writeback.json. After each call it reads the order back and checks the stored amounts. m, bd and
 * assertAmount are public static so the write-back tests in SalWbServiceImplTest reuse them. Kit
 * expansion answers in JSON, which the tests parse with fastjson and read per key.
 */
package kd.scmc.sm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.testkit.Fixture;

public class SalServiceImplTest {

    private final SalServiceImpl service = new SalServiceImpl();

    @Before
    public void setUp() {
        // Each test starts from order 100 with plan-row receipt 100, pre-receipt 20 and receipt
        // 50, the bases of the sums below.
        Fixture.load("writeback.json");
    }

    public static Map<String, Object> m(Object... kv) {
        // Keys and values alternate, and insertion order is kept.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    public static BigDecimal bd(String v) {
        return new BigDecimal(v);
    }

    public static void assertAmount(String expected, BigDecimal actual) {
        // Compares the plain text form with trailing zeros stripped, so 130.00 matches 130; a null
        // amount throws NullPointerException.
        assertEquals(expected, actual.stripTrailingZeros().toPlainString());
    }

    private static DynamicObject order() {
        // Loads order 100 fresh on every call, so each read sees what the service last saved.
        return BusinessDataServiceHelper.loadSingle(100L, "sm_salorder");
    }

    /** A plan row's receipt and a confirmed core-bill receipt (with biztype) are written and saved. */
    @Test
    public void wbPrePaidAmountAddsToPlanRowAndConfirmedCoreBill() {
        // Worked numbers: the plan-row receipt 30 lands on recplanentry row 102 (100 → 130). Both
        // rows raise prereceiptamount (20 + 30 + 5 = 55), but only the confirmed core-bill row
        // raises receiptamount (50 + 5 = 55).
        List<Map<String, Object>> list = Arrays.asList(
                m("sourcepk", 100L, "corebillid", 0L, "sourceentrypk", 102L, "amount", bd("30")),
                m("sourcepk", 0L, "corebillid", 100L, "sourceentrypk", 101L, "amount", bd("5"),
                        "corebilltype", "sm_salorder", "confirmlogo", Boolean.TRUE, "biztype", Boolean.TRUE));
        assertTrue(service.wbPrePaidAmount(list));

        DynamicObject order = order();
        assertAmount("130", order.getDynamicObjectCollection("recplanentry").get(0).getBigDecimal("r_recamount"));
        assertAmount("55", order.getBigDecimal("prereceiptamount"));
        assertAmount("55", order.getBigDecimal("receiptamount"));
    }

    /** An empty list and a row without entry id are refused, and nothing is saved. */
    @Test
    public void wbPrePaidAmountRefusesEmptyListAndIncompleteRow() {
        assertFalse(service.wbPrePaidAmount(Collections.<Map<String, Object>>emptyList()));
        // The second row has entry id 0, so the whole batch returns false. Even the first, valid
        // row's 30 is not written, as the unchanged 100 and 20 show.
        assertFalse(service.wbPrePaidAmount(new ArrayList<>(Arrays.asList(
                m("sourcepk", 100L, "corebillid", 0L, "sourceentrypk", 102L, "amount", bd("30")),
                m("sourcepk", 100L, "corebillid", 0L, "sourceentrypk", 0L, "amount", bd("7"))))));
        assertAmount("100", order().getDynamicObjectCollection("recplanentry").get(0).getBigDecimal("r_recamount"));
        assertAmount("20", order().getBigDecimal("prereceiptamount"));
    }

    /** paidamount is added to receiptamount. */
    @Test
    public void wbPaidAmountAddsToReceiptAmount() {
        // Worked: 50 + 30.50 = 80.5.
        assertTrue(service.wbPaidAmount(Collections.singletonList(
                m("mainbillid", 100L, "mainbillentryid", 101L, "orgid", 1L, "paidamount", bd("30.50")))));
        assertAmount("80.5", order().getBigDecimal("receiptamount"));
    }

    /** Rows of another settle org or confirmed are skipped, rows without org/entry are added; unknown order is false. */
    @Test
    public void wbPaidAmountSettleOrgAndConfirmChecks() {
        // Worked: the org-2 row on entry 101 and the confirmed row are skipped. Entry 103 under
        // org 2 adds 5, and the row without org or entry adds 3. Unknown order 999 is passed over
        // without failing the batch, giving 50 + 5 + 3 = 58.
        assertTrue(service.wbPaidAmount(Arrays.asList(
                m("mainbillid", 100L, "mainbillentryid", 101L, "orgid", 2L, "paidamount", bd("1000")),
                m("mainbillid", 100L, "mainbillentryid", 101L, "orgid", 1L, "paidamount", bd("2000"),
                        "confirmlogo", Boolean.TRUE),
                m("mainbillid", 100L, "mainbillentryid", 103L, "orgid", 2L, "paidamount", bd("5")),
                m("mainbillid", 100L, "paidamount", bd("3")),
                m("mainbillid", 999L, "paidamount", bd("4000")))));
        assertAmount("58", order().getBigDecimal("receiptamount"));

        // On its own, an unknown order makes the call return false, and so does an empty list; the
        // amount stays 58.
        assertFalse(service.wbPaidAmount(Collections.singletonList(m("mainbillid", 999L, "paidamount", bd("1")))));
        assertFalse(service.wbPaidAmount(Collections.<Map<String, Object>>emptyList()));
        assertAmount("58", order().getBigDecimal("receiptamount"));
    }

    /** A kit line of an order expands into its components for baseQty. */
    @Test
    public void expandKitStructureListsComponents() {
        // baseQty 3 yields component quantities 6 and 3, which is 2 and 1 per kit unit.
        String json = service.expandKitStructure(Collections.singletonList(
                m("billEntity", "sm_salorder", "billId", 100L, "billEntryId", 103L, "baseQty", bd("3"))));
        // The JSON result is an object keyed by the entry id written as a String.
        JSONObject result = JSON.parseObject(json).getJSONObject("103");
        assertEquals("success", result.getString("status"));
        JSONArray components = result.getJSONArray("components");
        assertEquals(2, components.size());
        assertEquals("P001", components.getJSONObject(0).getString("materialNumber"));
        assertEquals(24L, components.getJSONObject(0).getLongValue("materialId"));
        assertAmount("6", components.getJSONObject(0).getBigDecimal("qty"));
        assertEquals("P002", components.getJSONObject(1).getString("materialNumber"));
        assertAmount("3", components.getJSONObject(1).getBigDecimal("qty"));
    }

    /** Kit expansion failures: missing and mistyped keys, another entity, a line whose material is no kit. */
    @Test
    public void expandKitStructureFailures() {
        // A missing required key is reported under key 0 even though an entry id was given. A
        // String entry id is a format error, also reported under 0.
        assertFail(service.expandKitStructure(Collections.singletonList(
                m("billId", 100L, "billEntryId", 103L))), "0", "核心单据类型、核心单据ID、核心单据行ID均不能为空。");
        assertFail(service.expandKitStructure(Collections.singletonList(
                m("billEntity", "sm_salorder", "billId", 100L, "billEntryId", "103"))), "0", "核心单据行ID格式错误。");

        // In a batch, each failure is keyed by its entry id once that id reads as a Long.
        // sm_delivernotice is refused as an entity, while sm_returnapply gets as far as the kit
        // check.
        String json = service.expandKitStructure(Arrays.asList(
                m("billEntity", 7L, "billId", 100L, "billEntryId", 1L),
                m("billEntity", "sm_salorder", "billId", "100", "billEntryId", 2L),
                m("billEntity", "sm_delivernotice", "billId", 100L, "billEntryId", 3L, "baseQty", bd("1")),
                m("billEntity", "sm_returnapply", "billId", 300L, "billEntryId", 301L, "baseQty", bd("1")),
                m("billEntity", "sm_salorder", "billId", 100L, "billEntryId", 101L, "baseQty", bd("1"))));
        assertFail(json, "1", "核心单据类型格式错误。");
        assertFail(json, "2", "核心单据ID格式错误。");
        assertFail(json, "3", "核心单据类型错误。");
        // A wrong-entity failure echoes the entity it was given.
        assertEquals("sm_delivernotice", JSON.parseObject(json).getJSONObject("3").getString("billEntity"));
        assertFail(json, "301", "单据行物料没有套件结构。");
        assertFail(json, "101", "单据行物料没有套件结构。");
    }

    private static void assertFail(String json, String key, String message) {
        // Every failure carries status fail, the exact message and an empty components array.
        JSONObject result = JSON.parseObject(json).getJSONObject(key);
        assertEquals("fail", result.getString("status"));
        assertEquals(message, result.getString("message"));
        assertTrue(result.getJSONArray("components").isEmpty());
    }
}
