/*
 * Tests wbSOAmount, which sends each receivable or receipt param to a sub-service chosen from its
 * settle relation, business type and confirm flag. ar() and rec() build params aimed at order 100,
 * and with() overrides their keys to retarget them. The checks read back the order's amounts, the
 * flows listed by SalWbServiceImplTest.flows(), the sm_wbflow rows and the msbd_recpayallocation
 * rows. The last test adds over a hundred orders so that the call runs in several batches.
 */
package kd.scmc.sm.mservice.wbso;

import static kd.scmc.sm.mservice.SalServiceImplTest.assertAmount;
import static kd.scmc.sm.mservice.SalServiceImplTest.bd;
import static kd.scmc.sm.mservice.SalServiceImplTest.m;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostRunner;
import kd.scmc.sm.mservice.SalWbServiceImpl;
import kd.scmc.sm.mservice.SalWbServiceImplTest;
import kd.scmc.sm.testkit.Fixture;

public class WbSOAmountTest {

    @Before
    public void setUp() {
        Fixture.load("writeback.json");
    }

    /**
     * Each scene reaches its own sub-service (amounts 1..32 tell them apart): recsettlePre → WbSOPreRecHead,
     * recsettleNonPre → WbSORecHead, preOrderConfirm → WbSOPreRecAct, nonPreClaim → wbSORecPlanAct,
     * recpaysettlePre → WbSOPreRec; a param matching no scene is not written.
     */
    @Test
    public void scenesAreRoutedToTheirSubServices() throws Exception {
        // Amounts are powers of two, so each total splits into exactly one set of params. The last
        // param is an ar() param that also names receipt bill 555 of ar_finarbill; it matches no
        // scene, so 32 appears in no total.
        Map<String, Object> result = new SalWbServiceImpl().wbSOAmount(Arrays.asList(
                ar("recsettle", "101", bd("1")),
                ar("recsettle", "100", bd("2")),
                rec(null, "101", false, bd("4")),
                rec(null, "100", true, bd("8")),
                rec("recpaysettle", "101", false, bd("16")),
                with(ar("recsettle", "101", bd("32")), "recMainBillEntity", "ar_finarbill", "recMainBillID", 555L)));
        assertEquals(Boolean.TRUE, result.get("isAllSuccess"));

        DynamicObject order = BusinessDataServiceHelper.loadSingle(100L, "sm_salorder");
        // 41 is the starting 20 plus 1 + 4 + 16 from recsettlePre, preOrderConfirm and
        // recpaysettlePre. 81 is 50 plus every amount from 1 to 16.
        assertAmount("41", order.getBigDecimal("prereceiptamount"));
        assertAmount("81", order.getBigDecimal("receiptamount"));
        // Only the receipt-side scenes touch plan row 102: r_recamount is 100 + 4 + 8 + 16 = 128
        // and r_remainamount is 100 + 8 + 16 = 124. r_unremainamount drops by 24, from 1030 to
        // 1006.
        DynamicObject plan = order.getDynamicObjectCollection("recplanentry").get(0);
        assertAmount("128", plan.getBigDecimal("r_recamount"));
        assertAmount("124", plan.getBigDecimal("r_remainamount"));
        assertAmount("1006", plan.getBigDecimal("r_unremainamount"));

        // The list has one line per scene and field, sorted by scene and then field, and no line
        // carries 32.
        assertEquals("nonPreClaim allocatedamount=8\nnonPreClaim r_recamount=8\nnonPreClaim r_remainamount=8\n"
                + "nonPreClaim r_unremainamount=-8\nnonPreClaim receiptamount=8\n"
                + "preOrderConfirm allocatedamount=4\npreOrderConfirm prereceiptamount=4\n"
                + "preOrderConfirm r_recamount=4\npreOrderConfirm receiptamount=4\n"
                + "recpaysettlePre allocatedamount=16\nrecpaysettlePre prereceiptamount=16\n"
                + "recpaysettlePre r_recamount=16\nrecpaysettlePre r_remainamount=16\n"
                + "recpaysettlePre r_unremainamount=-16\nrecpaysettlePre receiptamount=16\n"
                + "recsettleNonPre allocatedamount=2\nrecsettleNonPre receiptamount=2\n"
                + "recsettlePre allocatedamount=1\nrecsettlePre prereceiptamount=1\nrecsettlePre receiptamount=1\n",
                SalWbServiceImplTest.flows());

        StringBuilder allocs = new StringBuilder();
        for (DynamicObject a : QueryServiceHelper.query("msbd_recpayallocation",
                "entrykey,entryid,isprepay,alreadywrittenback,amount", null, "entrykey,isprepay")) {
            allocs.append(a.getString("entrykey")).append(' ').append(a.getLong("entryid")).append(' ')
                    .append(a.getBoolean("isprepay")).append(' ').append(a.getBoolean("alreadywrittenback"))
                    .append(' ').append(a.getBigDecimal("amount").stripTrailingZeros().toPlainString()).append('\n');
        }
        // Row 101 gets 2 not prepaid and 1 prepaid. Plan row 102 gets 8 not prepaid and 4 + 16 =
        // 20 prepaid, and both plan allocations are marked as written back.
        assertEquals("billentry 101 false false 2\nbillentry 101 true false 1\n"
                + "recplanentry 102 false true 8\nrecplanentry 102 true true 20\n", allocs.toString());
    }

    /** A header flow takes the scene and settle org of its own order's params, not those of another order. */
    @Test
    public void headerFlowKeepsItsOwnOrdersSceneAndOrg() throws Exception {
        // Order 200 has one row, 201, in settle org 2, while order 100's rows are in org 1.
        HostRunner.loadData("{\"data\": {\"sm_salorder\": [{\"id\": 200, \"billentry\": [{\"id\": 201,"
                + " \"entrysettleorg\": 2}]}]}}");
        // Params for orders 100 and 200 are interleaved, and the order-200 params use entry id 0,
        // so their flows are header flows.
        new SalWbServiceImpl().wbSOAmount(Arrays.asList(rec(null, "100", true, bd("8")),
                with(ar("recself", "100", bd("5")), "confirmLogo", true, "arMainBillID", 200L, "arMainBillEntryID", 0L,
                        "settleOrgID", 2L),
                rec("recpaysettle", "101", false, bd("16")),
                with(ar("recself", "101", bd("32")), "arMainBillID", 200L, "arMainBillEntryID", 0L, "settleOrgID", 2L)));
        List<String> flows = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query("sm_wbflow", "billid,scene,settleorg,flow",
                new QFilter("field", "=", "receiptamount").toArray())) {
            flows.add(f.getLong("billid") + " " + f.getString("scene") + " " + f.getLong("settleorg") + " "
                    + f.getBigDecimal("flow").intValue());
        }
        // The lines are sorted, so the check does not depend on query order.
        Collections.sort(flows);
        // Order 200's flows carry org 2 and the scenes of its own recself params: ClaimOrder for
        // the confirmed 5 and Pre for 32. Order 100 keeps nonPreClaim and recpaysettlePre with org
        // 1.
        assertEquals(Arrays.asList("100 nonPreClaim 1 8", "100 recpaysettlePre 1 16", "200 recselfClaimOrder 2 5",
                "200 recselfPre 2 32"), flows);
    }

    /** Over a hundred orders run in several batches; each param is allocated once, in its own batch. */
    @Test
    public void eachBatchAllocatesOnlyItsOwnParams() throws Exception {
        StringBuilder orders = new StringBuilder();
        List<Map<String, Object>> params = new ArrayList<>();
        // Ids 1000 to 1100 inclusive give 101 orders, each with one row id+5000 in settle org 1
        // and one param of amount 1.
        for (long id = 1000; id <= 1100; id++) {
            orders.append(orders.length() == 0 ? "" : ",").append("{\"id\": ").append(id)
                    .append(", \"billentry\": [{\"id\": ").append(id + 5000).append(", \"entrysettleorg\": 1}]}");
            params.add(with(ar("recsettle", "100", bd("1")), "arMainBillID", id, "arMainBillEntryID", id + 5000));
        }
        HostRunner.loadData("{\"data\": {\"sm_salorder\": [" + orders + "]}}");
        new SalWbServiceImpl().wbSOAmount(params);
        DynamicObjectCollection allocs = QueryServiceHelper.query("msbd_recpayallocation", "amount", null);
        // Exactly 101 allocations of 1 each: a param allocated in two batches would add a row, and
        // merged params would show an amount above 1.
        assertEquals(101, allocs.size());
        for (DynamicObject a : allocs) {
            assertAmount("1", a.getBigDecimal("amount"));
        }
    }

    /** A receivable-side param of order 100, row 101, settle org 1. */
    private static Map<String, Object> ar(String relation, String bizType, Object amount) {
        // Fixed to order 100, row 101 and settle org 1 unless with() overrides them.
        return m("settleRelation", relation, "bizType", bizType, "internalAsst", Boolean.FALSE,
                "arMainBillEntity", "sm_salorder", "arMainBillID", 100L, "arMainBillEntryID", 101L,
                "settleOrgID", 1L, "amount", amount);
    }

    /** A receipt-side param of order 100, plan row 102, settle org 1. */
    private static Map<String, Object> rec(String relation, String bizType, boolean confirm, Object amount) {
        // The receipt side also sets confirmLogo and accessType REC and points at order 100's plan
        // row 102.
        return m("settleRelation", relation, "bizType", bizType, "internalAsst", Boolean.FALSE,
                "confirmLogo", confirm, "recMainBillEntity", "sm_salorder", "recMainBillID", 100L,
                "recMainBillEntryID", 102L, "accessType", "REC", "settleOrgID", 1L, "amount", amount);
    }

    private static Map<String, Object> with(Map<String, Object> p, Object... kv) {
        // Later keys from kv overwrite the ar() or rec() defaults; p itself is changed and
        // returned.
        p.putAll(m(kv));
        return p;
    }
}
