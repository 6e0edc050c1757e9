/*
 * Drives the receipt write-back service, which adds received amounts to sales order 100's
 * receiptamount. Each call wraps a list of maps in a CommonParam and gets back a result map
 * holding success and message. receipt() then reloads the order to see what was saved. The order
 * starts at 50, as the last test shows by finding that value unchanged after only refused calls.
 */
package kd.scmc.sm.mservice.kdtx.fi;

import static kd.scmc.sm.mservice.SalServiceImplTest.bd;
import static kd.scmc.sm.mservice.SalServiceImplTest.m;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.testkit.Fixture;

public class WbRecAmountServiceTest {

    private final WbRecAmountService service = new WbRecAmountService();

    @Before
    public void setUp() {
        Fixture.load("writeback.json");
    }

    /**
     * Reloads from the store each time, so it sees what the service saved rather than an object
     * held in memory; stripping zeros makes 80.00 read as 80.
     */
    private static String receipt() {
        return BusinessDataServiceHelper.loadSingle(100L, "sm_salorder").getBigDecimal("receiptamount")
                .stripTrailingZeros().toPlainString();
    }

    /**
     * The second argument of execute is null in every call here.
     */
    private Map<?, ?> call(Object param) throws Exception {
        return (Map<?, ?>) service.execute(param, null);
    }

    /** paidamount added to receiptamount and saved. */
    @Test
    public void executeAddsPaidAmount() throws Exception {
        Map<?, ?> result = call(new CommonParam(m("list", Collections.singletonList(
                m("mainbillid", 100L, "mainbillentryid", 101L, "orgid", 1L, "paidamount", bd("30"))))));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("收款单反写销售订单上的已收款金额。", result.get("message"));
        // 50 already received plus the 30 paid gives 80.
        assertEquals("80", receipt());
    }

    /** Settle org of the named row must equal orgid; confirmed rows skipped; no org/entry means no check. */
    @Test
    public void executeSettleOrgAndConfirmChecks() throws Exception {
        Map<?, ?> result = call(new CommonParam(m("list", Arrays.asList(
                m("mainbillid", 100L, "mainbillentryid", 101L, "orgid", 2L, "paidamount", bd("1000")),
                m("mainbillid", 100L, "mainbillentryid", 101L, "orgid", 1L, "paidamount", bd("2000"),
                        "confirmlogo", Boolean.TRUE),
                m("mainbillid", 100L, "mainbillentryid", 103L, "orgid", 2L, "paidamount", bd("5")),
                m("mainbillid", 100L, "orgid", 2L, "paidamount", bd("3")),
                m("mainbillid", 999L, "paidamount", bd("4000"))))));
        assertEquals(Boolean.TRUE, result.get("success"));
        // Of the amounts 1000, 2000, 5, 3 and 4000, only 5 and 3 are added: 50 + 5 + 3 = 58. Row
        // 101 with org 2 fails the settle-org check and the confirmed row is skipped. The row-103
        // item with org 2 passes, the item without an entry is not checked, and order 999 is
        // passed over while the call still reports success.
        assertEquals("58", receipt());
    }

    /** Messages for a wrong param, an empty one, an empty list and unknown orders; nothing is written. */
    @Test
    public void executeMessages() throws Exception {
        // A plain HashMap is not a CommonParam, so it is refused as a wrong parameter even though
        // its list is well formed.
        assertRefused(call(new HashMap<>(m("list", Collections.emptyList()))), "接口参数异常");
        assertRefused(call(new CommonParam()), "接口参数为空。");
        assertRefused(call(new CommonParam(m("list", Collections.emptyList()))), "收款单反写销售订单接口参数为空。");
        assertRefused(call(new CommonParam(m("list", Collections.singletonList(
                m("mainbillid", 999L, "paidamount", bd("1")))))), "收款单反写销售订单接口参数中的销售订单ID(mainbillid)不存在。");
        // The amount is still 50 after four refused calls, so a refusal writes nothing.
        assertEquals("50", receipt());
    }

    /**
     * Checks both the false success flag and the exact message of a result returned by call.
     */
    private static void assertRefused(Map<?, ?> result, String message) {
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(message, result.get("message"));
    }
}
