/*
 * Exercises the mobile delivery-notice service on notice 401, whose billentry rows start as
 * entries 411 and 412. Each change is a list of maps holding a field name and, for row fields, the
 * entry id. propChanged edits the bill in place and returns that same object, while addRow and
 * deleteRow take row indexes. Some checks reload the notice from the store to show that a change
 * was also saved. The quantity test captures standard error to read the log written before and
 * after a recalculation.
 */
package kd.scmc.sm.mservice.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.testkit.Fixture;

/** The mobile delivery-notice page's value changes and row edits. */
public class DeliverNoticeServiceTest {

    private final DeliverNoticeService service = new DeliverNoticeService();
    /**
     * Reloaded in setUp after the store is refilled, so each test edits a fresh copy of notice
     * 401.
     */
    private DynamicObject bill;

    @Before
    public void setUp() {
        Fixture.load("ai.json");
        bill = BusinessDataServiceHelper.loadSingle(401L, "sm_delivernotice");
    }

    // the operator brings his group, or clears it
    @Test
    public void deliverOperatorSetsOrClearsTheGroup() {
        bill.set("deliveroperator", 98L);
        // A change without entryId names a header field. Operator 98 brings group 97.
        assertSame(bill, service.propChanged(bill, changes(change("deliveroperator", null))));
        assertEquals(97L, bill.getLong("invgroup_id"));

        // Operator 99 brings no group, so the old group 97 is cleared while the operator stays
        // set.
        bill.set("deliveroperator", 99L);
        service.propChanged(bill, changes(change("deliveroperator", null)));
        assertEquals(99L, bill.getLong("deliveroperator_id"));
        assertNull(bill.getDynamicObject("invgroup"));

        bill.set("invgroup", 97L);
        bill.set("deliveroperator", null);
        // With the operator emptied the group is cleared as well. The reload shows invgroup_id 0
        // in the store, so the clearing is saved and not only set on the bill.
        service.propChanged(bill, changes(change("deliveroperator", null)));
        assertNull(bill.getDynamicObject("invgroup"));
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(401L, "sm_delivernotice").getLong("invgroup_id"));
    }

    // a quantity change recomputes the limits of that row only, logged before and after
    @Test
    public void qtyChangeRecomputesThatRowsLimitsAndLogs() {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // Row 0 gets qty 7 without a change event, so its limits stay as loaded until a change
        // names its entry.
        rows.get(0).set("qty", 7L);
        rows.get(1).set("qty", 4L);
        rows.get(1).set("baseqty", 40L);

        // Only entry 412, the second row, is named. Qty 4 gives limits 4.4 and 3.8, and base 40
        // gives 44 and 38, which is 10% above and 5% below. Row 0 keeps its loaded upper limit of
        // 5.
        String log = captureStderr(() -> service.propChanged(bill, changes(change("billentry.qty", 412L))));
        DynamicObject bolt = rows.get(1);
        assertDec("4.4", bolt.getBigDecimal("deliverqtyup"));
        assertDec("3.8", bolt.getBigDecimal("deliverqtydown"));
        assertDec("44", bolt.getBigDecimal("deliverbaseqtyup"));
        assertDec("38", bolt.getBigDecimal("deliverbaseqtydown"));
        assertDec("5", rows.get(0).getBigDecimal("deliverqtyup"));
        // The before line shows the second row's old lower limit of 2 and the after line shows the
        // new limits, so the two log lines bracket the recalculation.
        int before = log.indexOf("移动端值改变[before]，单据编号：DN-001");
        int after = log.indexOf("移动端值改变[after]，单据编号：DN-001");
        assertTrue(log, before >= 0 && after > before);
        assertTrue(log, log.substring(before, after).contains("第2行，物料编码为M001，数量为4，基本数量为40，发货下限数量为2，"));
        assertTrue(log, log.substring(after).contains("发货下限数量为3.8，发货下限基本数量为38，发货上限数量为4.4，发货上限基本数量为44。"));

        // Entry 999 matches no row, so nothing changes.
        service.propChanged(bill, changes(change("billentry.auxqty", 999L)));
        assertDec("5", rows.get(0).getBigDecimal("deliverqtyup"));
        // Naming entry 411 now recomputes row 0 from its qty of 7, and both of its limits become
        // 7.
        service.propChanged(bill, changes(change("billentry.auxqty", 411L)));
        assertDec("7", rows.get(0).getBigDecimal("deliverqtyup"));
        assertDec("7", rows.get(0).getBigDecimal("deliverqtydown"));
    }

    @Test
    public void addAndDeleteRowsAtIndexes() {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // Indexes 1 and 5 are applied to two rows. Index 1 inserts a row between 411 and 412, and
        // index 5 lies past the end, so that row is appended. New rows have id 0, and seq is
        // renumbered 1 to 4.
        assertSame(bill, service.addRow(bill, "billentry", Arrays.asList(1L, 5L)));
        assertEquals(Arrays.asList(411L, 0L, 412L, 0L), ids(rows));
        assertEquals(Arrays.asList(1, 2, 3, 4), seqs(rows));

        // Indexes 3 and 0 remove the trailing new row and row 411. Index 9 is out of range and is
        // ignored, which leaves the inserted row and 412. The reload shows that the two remaining
        // rows were saved.
        service.deleteRow(bill, "billentry", Arrays.asList(3L, 0L, 9L));
        assertEquals(Arrays.asList(0L, 412L), ids(rows));
        assertEquals(Arrays.asList(1, 2), seqs(rows));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(401L, "sm_delivernotice")
                .getDynamicObjectCollection("billentry").size());
        try {
            // An unknown entry name throws a KDBizException whose message names that entry.
            service.addRow(bill, "nosuchentry", Collections.singletonList(0L));
            fail("unknown entry accepted");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuchentry"));
        }
    }

    /**
     * Adds entryId only when one is given, so null makes a header-field change rather than a
     * change with a null entry.
     */
    private static Map<String, Object> change(String field, Long entryId) {
        Map<String, Object> m = new HashMap<>();
        m.put("field", field);
        if (entryId != null) {
            m.put("entryId", entryId);
        }
        return m;
    }

    private static List<Map<String, Object>> changes(Map<String, Object> change) {
        // The single change is wrapped in an ArrayList, so the service gets a list it can modify.
        return new ArrayList<>(Collections.singletonList(change));
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            // The pk value is cast to Number, so any numeric key type reads as a long.
            ids.add(((Number) r.getPkValue()).longValue());
        }
        return ids;
    }

    private static List<Integer> seqs(DynamicObjectCollection rows) {
        List<Integer> seqs = new ArrayList<>();
        for (DynamicObject r : rows) {
            seqs.add(r.getInt("seq"));
        }
        return seqs;
    }

    /**
     * Replaces System.err with a UTF-8 buffer while the call runs and restores it in finally, even
     * if the call throws, so later output goes to the usual stream. Using UTF-8 on both sides
     * keeps the Chinese log text intact.
     */
    private static String captureStderr(Runnable call) {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(buf, true, "UTF-8"));
            call.run();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setErr(old);
        }
    }

    private static void assertDec(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 4.40 matches 4.4; on failure the message shows both values.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }
}
