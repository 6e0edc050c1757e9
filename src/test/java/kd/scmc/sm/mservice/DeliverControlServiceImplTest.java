package kd.scmc.sm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.scmc.sm.testkit.Fixture;

/**
 * Advance-payment control of deliveries. Fixture: order 100 (no dimension) whose receipt plan
 * controls delivery notices (received 550 of an advance of 600, strategy A, rate 50) and sales outbound bills
 * (received 250 of 400); its notices already delivered 200 (open) + 100 (closed bill re-priced on invqty 1) +
 * 100 (closed row re-priced) + 100 (open row of that bill) + 50 (notice 700); order 300 with a receivable dimension
 * by material.
 */
public class DeliverControlServiceImplTest {

    private static final long ORDER_ROW = 1002L;
    private static final long NOTICE_ROW = 1012L;
    private static final String DN = "sm_delivernotice";
    private static final String OUT = "im_saloutbill";

    private final DeliverControlServiceImpl service = new DeliverControlServiceImpl();

    @Before
    public void setUp() {
        Fixture.load("delivercontrol.json");
    }

    private static Map<String, Object> row(long billId, long rowId, String amount, BFRowId... links) {
        Map<String, Object> m = new HashMap<>();
        m.put("billId", billId);
        m.put("rowId", rowId);
        m.put("amount", new BigDecimal(amount));
        m.put("bfRowIds", new ArrayList<>(Arrays.asList(links)));
        return m;
    }

    private Map<Long, String> check(String entity, Map<String, Object> row) {
        return service.executeOpRecController(entity, "提交", Collections.singletonList(row));
    }

    /** Order 100's receipt-plan row planId gets the field set to the value. */
    private static void setPlan(long planId, String field, Object value) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(100L, "sm_salorder");
        for (DynamicObject plan : order.getDynamicObjectCollection("recplanentry")) {
            if (plan.getLong("id") == planId) {
                plan.set(field, value);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { order });
    }

    /** The result holds only billId, with a message in which the pattern is found. */
    private static void assertMessage(Map<Long, String> result, long billId, String pattern) {
        assertEquals(result.toString(), 1, result.size());
        String msg = result.get(billId);
        assertTrue(result.toString(), msg != null && Pattern.compile(pattern).matcher(msg).find());
    }

    // By the actual amount received, the delivered amount is the stored notices of the order (closed rows
    // re-priced on invqty, the current bill left out of the query) plus the current amount: 500 + 50 = 550 passes,
    // 50.01 goes over. Nothing is written back.
    @Test
    public void executeOpRecControllerForbidsDeliveryBeyondReceivedAmount() {
        BFRowId orderRow = new BFRowId(ORDER_ROW, 100L, 101L);
        assertTrue(check(DN, row(700L, 701L, "50", orderRow)).isEmpty());

        Map<Long, String> result = check(DN, row(700L, 701L, "50.01", orderRow));
        assertMessage(result, 700L, "订单“SO-100”关联累计发货金额550\\.01已超过累计预收金额550，不允许提交");

        DynamicObject closed = BusinessDataServiceHelper.loadSingle(510L, DN);
        assertEquals(0, new BigDecimal("500").compareTo(
                closed.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amountandtax")));
        assertEquals(0, new BigDecimal("5").compareTo(
                closed.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
    }

    @Test
    public void isNegativeBillFollowsSchemeDirectionInvertedByChargeOff() {
        assertTrue(service.isNegativeBill(72L, false));
        assertFalse(service.isNegativeBill(72L, true));
        assertFalse(service.isNegativeBill(71L, false));
        assertTrue(service.isNegativeBill(71L, true));
        // no transceiver type, no scheme, no id: positive
        assertFalse(service.isNegativeBill(74L, false));
        assertFalse(service.isNegativeBill(999L, false));
        assertFalse(service.isNegativeBill(null, false));
        assertTrue(service.isNegativeBill(0L, true));
    }

    // Ratio strategy: the limit is received / rate x 100 = 550 / 50 x 100 = 1100.
    @Test
    public void ratioStrategyLimitsDeliveryToReceivedOverRate() {
        setPlan(102L, "r_prepayctrlstrategy", "B");
        BFRowId orderRow = new BFRowId(ORDER_ROW, 100L, 101L);
        assertTrue(check(DN, row(700L, 701L, "600", orderRow)).isEmpty());
        assertMessage(check(DN, row(700L, 701L, "600.01", orderRow)), 700L, "发货金额1100\\.01已超过累计预收金额550/预收比例50%");
    }

    // Without strategy A or B, a received amount below the advance forbids at once; at the advance it passes; a
    // plan row that needs no advance, or an entity no plan row controls, is not checked; another controlled entity
    // fails even with strategy A.
    @Test
    public void firstCheckComparesReceivedWithAdvance() {
        BFRowId orderRow = new BFRowId(ORDER_ROW, 100L, 101L);
        assertTrue(service.executeOpRecController("pom_mftorder", "审核",
                Collections.singletonList(row(900L, 901L, "1", orderRow))).isEmpty());

        setPlan(102L, "r_prepayctrlstrategy", "");
        assertMessage(check(DN, row(700L, 701L, "1", orderRow)), 700L, "订单“SO-100”关联已收金额合计550小于应收金额600，不允许提交");
        setPlan(102L, "r_needrecadvance", false);
        assertTrue(check(DN, row(700L, 701L, "1", orderRow)).isEmpty());
        setPlan(102L, "r_needrecadvance", true);
        setPlan(102L, "r_recamount", new BigDecimal("600"));
        assertTrue(check(DN, row(700L, 701L, "100000", orderRow)).isEmpty());

        setPlan(103L, "r_controlsend", "pom_mftorder");
        Map<Long, String> result = service.executeOpRecController("pom_mftorder", "审核",
                Collections.singletonList(row(900L, 901L, "1", orderRow)));
        assertMessage(result, 900L, "已收金额合计250小于应收金额400，不允许审核");
    }

    // With parameter SM00001 off (or missing) the received amount sums every plan row needing an advance (550 + 250),
    // whichever entity it controls; on, only the controlling row counts (executeOpRecControllerForbidsDeliveryBeyondReceivedAmount fails at 50.01).
    @Test
    public void advancePayParameterChoosesReceivedAmount() {
        BFRowId orderRow = new BFRowId(ORDER_ROW, 100L, 101L);
        DynamicObject param = BusinessDataServiceHelper.loadSingle(900L, "sbs_scmcapplevelparam");
        param.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] { param });
        assertTrue(check(DN, row(700L, 701L, "60", orderRow)).isEmpty());

        Store.delete("sbs_scmcapplevelparam", 900L);
        setPlan(102L, "r_prepayctrlstrategy", "");
        setPlan(102L, "r_recadvanceamount", new BigDecimal("900"));
        assertMessage(check(DN, row(700L, 701L, "1", orderRow)), 700L, "已收金额合计800小于应收金额900，");
    }

    // The current notice's closed rows are re-priced on invqty (400 -> 100) unless reCalAmount is false:
    // delivered 200 + 100 + 50 from the other notices, + 100 = 450 passes, + 400 = 750 fails.
    @Test
    public void closedRowsOfCurrentNoticeArePricedOnOutboundQty() {
        BFRowId orderRow = new BFRowId(ORDER_ROW, 100L, 101L);
        assertTrue(check(DN, row(520L, 521L, "400", orderRow)).isEmpty());

        Map<String, Object> keep = row(520L, 521L, "400", orderRow);
        keep.put("reCalAmount", Boolean.FALSE);
        assertMessage(check(DN, keep), 520L, "发货金额750(\\.0+)?已超过累计预收金额550，");
    }

    // Outbound rows pointing at a notice row are traced up to the order; delivered = outbound 150 - charge-off 50
    // (virtual bills and scheme 231 left out) + current. A row whose link reaches no order is not checked.
    @Test
    public void outboundRowsAreTracedThroughNoticeToOrder() {
        BFRowId noticeRow = new BFRowId(NOTICE_ROW, 500L, 501L);
        assertTrue(check(OUT, row(640L, 641L, "150", noticeRow)).isEmpty());
        assertMessage(check(OUT, row(640L, 641L, "150.01", noticeRow)), 640L, "发货金额250\\.01已超过累计预收金额250，");

        assertTrue(check(OUT, row(640L, 641L, "100000", new BFRowId(NOTICE_ROW, 999L, 999L))).isEmpty());
    }

    // Order 300 controls by material: material M002 received 50 of 200 and already delivered 40, M001 is fully
    // received. Only the amounts of the row's own dimension count; field values passed with the row decide its
    // dimension before the linked order row.
    @Test
    public void dimensionOrderIsCheckedPerDimension() {
        BFRowId m001Row = new BFRowId(ORDER_ROW, 300L, 301L);
        BFRowId m002Row = new BFRowId(ORDER_ROW, 300L, 302L);
        assertTrue(check(DN, row(810L, 811L, "10", m002Row)).isEmpty());
        assertMessage(check(DN, row(810L, 811L, "10.01", m002Row)), 810L,
                "订单“SO-300” 【M002】维度，关联累计发货金额50\\.01已超过累计预收金额50，");
        assertTrue(check(DN, row(810L, 811L, "5000", m001Row)).isEmpty());

        Map<String, Object> byValues = row(810L, 811L, "10.01", m001Row);
        Map<String, Object> dims = new HashMap<>();
        dims.put("material", 24L);
        byValues.put("dimFieldValues", dims);
        assertMessage(check(DN, byValues), 810L, "【M002】维度，关联累计发货金额50\\.01已超过累计预收金额50，");

        // two bills in one call: only the one in the short dimension is refused
        assertMessage(service.executeOpRecController(DN, "提交", Arrays.asList(row(810L, 811L, "10", m001Row),
                row(820L, 821L, "10.01", m002Row))), 820L, "【M002】维度，关联累计发货金额50\\.01已超过累计预收金额50，");
    }
}
