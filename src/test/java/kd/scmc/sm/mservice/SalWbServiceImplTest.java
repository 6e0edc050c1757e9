/*
 * Exercises the sales write-back service on order 100 of writeback.json. It covers the wbSOAr,
 * wbSORevCfm and wbSOAmount write-backs, the execute entry point with its repeat refusal, entry
 * lookups, and parameter checking. After each call the stored order row is reloaded and compared.
 * flows() folds the sm_wbflow records into sorted text, so a test can assert every logged change
 * in one string. Base parameters come from arParam, and the amount helpers are shared from
 * SalServiceImplTest.
 */
package kd.scmc.sm.mservice;

import static kd.scmc.sm.mservice.SalServiceImplTest.assertAmount;
import static kd.scmc.sm.mservice.SalServiceImplTest.bd;
import static kd.scmc.sm.mservice.SalServiceImplTest.m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostRunner;
import kd.scmc.sm.testkit.Fixture;

public class SalWbServiceImplTest {

    private final SalWbServiceImpl service = new SalWbServiceImpl();

    @Before
    public void setUp() {
        // Each test starts from order 100 with basearqty 10, joinpriceqty 1, aramount 100,
        // prereceiptamount 20 and receiptamount 50, the bases of the sums below.
        Fixture.load("writeback.json");
    }

    static DynamicObject row(String entry, int index) {
        // Reloads order 100 on every call and takes the index-th row of the named entry
        // collection.
        return BusinessDataServiceHelper.loadSingle(100L, "sm_salorder").getDynamicObjectCollection(entry).get(index);
    }

    /** Non-zero sm_wbflow records of order 100 as "scene field=flow" lines, sorted; all must be marked successful. */
    public static String flows() {
        // The TreeMap keeps the scene-and-field keys sorted, so the returned text does not depend
        // on the query's row order.
        TreeMap<String, BigDecimal> sums = new TreeMap<>();
        for (DynamicObject f : QueryServiceHelper.query("sm_wbflow", "billsign,billid,scene,field,flow,success",
                new QFilter("billid", "=", 100L).toArray())) {
            assertEquals("sm_salorder", f.getString("billsign"));
            assertTrue(f.getBoolean("success"));
            // Records for one scene and field are summed, so a write followed by its reversal nets
            // to zero.
            sums.merge(f.getString("scene") + " " + f.getString("field"), f.getBigDecimal("flow"), BigDecimal::add);
        }
        StringBuilder sb = new StringBuilder();
        sums.forEach((k, v) -> {
            // Zero sums are left out, so offsetting flows vanish from the text.
            if (v.signum() != 0) {
                sb.append(k).append('=').append(v.stripTrailingZeros().toPlainString()).append('\n');
            }
        });
        return sb.toString();
    }

    private static Map<String, Object> arParam(Object... extra) {
        // The base is row 101 of order 100, with the order as main bill and settle org 1. Each
        // extra pair is put after these, so it replaces a base key of the same name.
        Map<String, Object> p = m("soid", 100L, "soentryid", 101L, "arMainBillEntity", "sm_salorder",
                "arsettleorgid", 1L);
        for (int i = 0; i < extra.length; i += 2) {
            p.put((String) extra[i], extra[i + 1]);
        }
        return p;
    }

    /** execute runs the named write-back; the identical call again is refused and changes nothing. */
    @Test
    public void executeRunsWriteBackOnceThenRefusesRepeat() throws Exception {
        // The same method, requestId and list go in both times.
        Map<String, Object> call = m("method", "wbSORevCfm", "requestId", "twb-execute-1",
                "list", Collections.singletonList(arParam("baseqty", bd("20"), "amount", bd("200"))));
        // execute takes the call wrapped in CommonParam; its second argument is null here.
        Map<?, ?> first = (Map<?, ?>) service.execute(new CommonParam(call), null);
        assertEquals(Boolean.TRUE, first.get("isAllSuccess"));
        assertAmount("20", row("billentry", 0).getBigDecimal("confirmbaseqty"));

        // The repeat returns success FALSE with the already-executed message. confirmbaseqty stays
        // at 20 rather than growing to 40.
        Map<?, ?> second = (Map<?, ?>) service.execute(new CommonParam(call), null);
        assertEquals(Boolean.FALSE, second.get("success"));
        assertTrue(String.valueOf(second.get("message")).contains("该请求已执行成功，不能重复执行"));
        assertAmount("20", row("billentry", 0).getBigDecimal("confirmbaseqty"));
    }

    /** wbSOAr and its flows: receivable qty/amount of the row's settle org only, priced qty in the row's unit. */
    @Test
    public void wbSOArWritesReceivableAndFlows() throws Exception {
        // Only the settle-org-1 row is written. The org-2 row with 500 and 5000 leaves no trace,
        // yet the batch still counts as all successful with no errors.
        Map<String, Object> result = service.wbSOAr(Arrays.asList(
                arParam("baseqty", bd("20"), "amount", bd("200")),
                arParam("arsettleorgid", 2L, "baseqty", bd("500"), "amount", bd("5000"))));
        assertEquals(Boolean.TRUE, result.get("isAllSuccess"));
        assertEquals(Collections.emptyList(), result.get("errorMsg"));

        DynamicObject row = row("billentry", 0);
        // Worked: basearqty is 10 + 20 = 30 and aramount is 100 + 200 = 300. joinpriceqty is 1 + 2
        // = 3, where base qty 20 divided by the row's ratio of 10 gives 2 in the row's unit.
        assertAmount("30", row.getBigDecimal("basearqty"));
        assertAmount("3", row.getBigDecimal("joinpriceqty"));
        assertAmount("300", row.getBigDecimal("aramount"));
        assertAmount("240", row.getBigDecimal("arjoinamount"));
        // The flows hold only this call's deltas, not the new totals.
        assertEquals("wbSoAr aramount=200\nwbSoAr basearqty=20\nwbSoAr joinpriceqty=2\n", flows());
        // Each flow record carries the order's bill number, the entry name, the entry id, the row
        // seq and the settle org.
        DynamicObject flow = QueryServiceHelper.query("sm_wbflow", "billnumber,entrysign,billentryid,billseq,settleorg",
                new QFilter("field", "=", "basearqty").toArray()).get(0);
        assertEquals("SO-0001 billentry 101 1 1", flow.getString("billnumber") + " " + flow.getString("entrysign")
                + " " + flow.getLong("billentryid") + " " + flow.getInt("billseq") + " " + flow.getLong("settleorg"));
    }

    /** wbSORevCfm: confirmed base qty, qty (row unit) and amount. */
    @Test
    public void wbSORevCfmWritesConfirmedQtyAndAmount() throws Exception {
        Map<String, Object> result = service.wbSORevCfm(Collections.singletonList(
                arParam("baseqty", bd("25"), "amount", bd("250"))));
        assertEquals(Boolean.TRUE, result.get("isAllSuccess"));
        DynamicObject row = row("billentry", 0);
        // Worked: confirmqty 2.5 is base qty 25 divided by the row's ratio of 10. The flows equal
        // the totals, so these fields started at zero.
        assertAmount("25", row.getBigDecimal("confirmbaseqty"));
        assertAmount("2.5", row.getBigDecimal("confirmqty"));
        assertAmount("250", row.getBigDecimal("confirmamount"));
        assertEquals("wbSoRevCfm confirmamount=250\nwbSoRevCfm confirmbaseqty=25\nwbSoRevCfm confirmqty=2.5\n",
                flows());
    }

    /** wbSOAmount (preClaimConfirm): header amounts and dimension allocation, then a negative amount takes them back. */
    @Test
    public void wbSOAmountPreClaimConfirmWritesAndRollsBack() throws Exception {
        List<Map<String, Object>> tax = Collections.singletonList(m("tradingtaxentry", Arrays.asList(
                m("id", 7001L, "taxcalctype", "adv", "taxrate", bd("13"), "taxamount", bd("3.9")),
                m("id", 7002L, "taxcalctype", "std", "taxamount", bd("1")))));
        // Worked: a confirmed claim of 30 raises prereceiptamount from 20 to 50 and receiptamount
        // from 50 to 80. It also writes an msbd_recpayallocation record of 30 for row 101, marked
        // as prepay and not yet written back.
        Map<String, Object> result = service.wbSOAmount(Collections.singletonList(preClaim(bd("30"), tax)));
        assertEquals(Boolean.TRUE, result.get("isAllSuccess"));

        DynamicObject order = BusinessDataServiceHelper.loadSingle(100L, "sm_salorder");
        assertAmount("50", order.getBigDecimal("prereceiptamount"));
        assertAmount("80", order.getBigDecimal("receiptamount"));
        // A null filter loads every allocation record, and the test reads the first.
        DynamicObject alloc = BusinessDataServiceHelper.load("msbd_recpayallocation",
                "billid,entrykey,entryid,isprepay,alreadywrittenback,amount,scene", null)[0];
        assertEquals("100 billentry 101 true false preClaimConfirm", alloc.getLong("billid") + " "
                + alloc.getString("entrykey") + " " + alloc.getLong("entryid") + " " + alloc.getBoolean("isprepay")
                + " " + alloc.getBoolean("alreadywrittenback") + " " + alloc.getString("scene"));
        assertAmount("30", alloc.getBigDecimal("amount"));

        // The same claim with −30 brings both header amounts back to 20 and 50.
        service.wbSOAmount(Collections.singletonList(preClaim(bd("-30"), tax)));
        order = BusinessDataServiceHelper.loadSingle(100L, "sm_salorder");
        assertAmount("20", order.getBigDecimal("prereceiptamount"));
        assertAmount("50", order.getBigDecimal("receiptamount"));
    }

    private static Map<String, Object> preClaim(BigDecimal amount, List<Map<String, Object>> tax) {
        // bizType is passed as the String 101, and settleOrgID 1 is the same org arParam gives row
        // 101.
        return m("bizType", "101", "confirmLogo", Boolean.TRUE, "recMainBillEntity", "sm_salorder",
                "recMainBillID", 100L, "recMainBillEntryID", 101L, "settleOrgID", 1L, "amount", amount,
                "tradingtaxrecord", tax);
    }

    /** getSalOrderEntrys: seq and contract fields per entry; a placeholder for an order not found. */
    @Test
    public void getSalOrderEntrysGivesSeqContractAndPlaceholder() {
        // Asks for entry 101 from billentry, entry 102 from recplanentry, and an order 999 that
        // does not exist.
        List<Map<String, Object>> rows = service.getSalOrderEntrys(Arrays.asList(
                m("id", 100L, "entryid", 101L, "entrytype", "billentry"),
                m("id", 100L, "entryid", 102L, "entrytype", "recplanentry"),
                m("id", 999L, "entrytype", "billentry")));
        // One result comes back per request, including the missing order.
        assertEquals(3, rows.size());
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            seen.add(r.get("id") + "/" + r.get("entryid") + "/" + r.get("seq") + "/" + r.get("conbillnumber") + "/"
                    + r.get("conbillrownum") + "/" + r.get("conbillid") + "/" + r.get("conbillentryid"));
        }
        // Sorted so the assertion does not depend on the order of the results.
        Collections.sort(seen);
        // Billentry row 101 has seq 1 and contract fields. Recplanentry row 102 has seq 1 and
        // none. Order 999 comes back holding only its id.
        assertEquals(Arrays.asList("100/101/1/CT-01/1/900/901", "100/102/1/null/null/null/null",
                "999/null/null/null/null/null/null"), seen);
    }

    /** getSalOrderEntrys: several entries of one order each come back; without an entry id, each order gives its first one. */
    @Test
    public void getSalOrderEntrysKeepsEveryEntryAndEveryOrder() {
        // Adds order 200 with one billentry row and two recplanentry rows.
        HostRunner.loadData("{\"data\": {\"sm_salorder\": [{\"id\": 200, \"billentry\": [{\"id\": 201}],"
                + " \"recplanentry\": [{\"id\": 202}, {\"id\": 203}]}]}}");
        // With entry ids, every requested entry comes back, two per order. seq follows the row's
        // place in its collection, so entry 103 has seq 2.
        assertEquals(Arrays.asList("100/101/1", "100/103/2", "200/202/1", "200/203/2"), entrys(
                m("id", 100L, "entryid", 101L, "entrytype", "billentry"),
                m("id", 100L, "entryid", 103L, "entrytype", "billentry"),
                m("id", 200L, "entryid", 202L, "entrytype", "recplanentry"),
                m("id", 200L, "entryid", 203L, "entrytype", "recplanentry")));
        // Without entry ids, each request returns the first row of the named collection: 101 and
        // 102 for order 100, and 201 and 202 for order 200.
        assertEquals(Arrays.asList("100/101/1", "100/102/1", "200/201/1", "200/202/1"), entrys(
                m("id", 100L, "entrytype", "billentry"), m("id", 200L, "entrytype", "billentry"),
                m("id", 100L, "entrytype", "recplanentry"), m("id", 200L, "entrytype", "recplanentry")));
    }

    /** "id/entryid/seq" of each row getSalOrderEntrys returns, sorted. */
    @SafeVarargs
    private final List<String> entrys(Map<String, Object>... params) {
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> r : service.getSalOrderEntrys(Arrays.asList(params))) {
            seen.add(r.get("id") + "/" + r.get("entryid") + "/" + r.get("seq"));
        }
        Collections.sort(seen);
        return seen;
    }

    /** defaultParamCheck: bad params are reported and dropped, the valid one is still written. */
    @Test
    public void defaultParamCheckReportsAndSkipsBadParams() throws Exception {
        Map<String, Object> noId = arParam("baseqty", bd("1000"), "amount", bd("1000"));
        // This is the same parameter with soid removed.
        noId.remove("soid");
        // A resizable list of four params: a wrong entity, one with no soid, one with
        // settleRelation arself, and a valid one of 10 and 100.
        Map<String, Object> result = service.wbSOAr(new ArrayList<>(Arrays.asList(
                arParam("arMainBillEntity", "sm_delivernotice", "baseqty", bd("1000"), "amount", bd("1000")),
                noId,
                arParam("settleRelation", "arself", "baseqty", bd("1000"), "amount", bd("1000")),
                arParam("baseqty", bd("10"), "amount", bd("100")))));
        assertEquals(Boolean.FALSE, result.get("isAllSuccess"));
        // One message per bad param, in input order. The valid param still writes basearqty 10 +
        // 10 = 20 and aramount 100 + 100 = 200, and none of the 1000s are written.
        assertEquals(Arrays.asList("核心单据ID：100 请检查单据核心单据类型是否为“销售订单”。", "核心单据ID不能为空。",
                "核心单据ID：100 单据内部客商标识不能为空。"), result.get("errorMsg"));
        assertAmount("20", row("billentry", 0).getBigDecimal("basearqty"));
        assertAmount("200", row("billentry", 0).getBigDecimal("aramount"));
    }

    /** transForm2EntityList: mainBill* beat ar* keys which beat soid/soentryid/arsettleorgid. */
    @Test
    public void transFormOverwriteOrder() throws Exception {
        // In param 1, arMainBill ids 100/101 win over soid 7/5, and settleOrgID 1 wins over
        // arsettleorgid 2. In param 2, mainBill ids 100/101 and sm_salorder win over arMainBill
        // ids 8/6 and sm_delivernotice.
        Map<String, Object> result = service.wbSOAr(Arrays.asList(
                m("soid", 7L, "soentryid", 5L, "arMainBillID", 100L, "arMainBillEntryID", 101L,
                        "arMainBillEntity", "sm_salorder", "arsettleorgid", 2L, "settleOrgID", 1L,
                        "baseqty", bd("1"), "amount", bd("50")),
                m("soid", 7L, "soentryid", 5L, "arMainBillID", 8L, "arMainBillEntryID", 6L,
                        "arMainBillEntity", "sm_delivernotice", "mainBillID", 100L, "mainBillEntryID", 101L,
                        "mainBillEntity", "sm_salorder", "arsettleorgid", 1L, "baseqty", bd("2"), "amount", bd("20"))));
        assertEquals(Collections.emptyList(), result.get("errorMsg"));
        // Worked: basearqty is 10 + 1 + 2 = 13 and aramount is 100 + 50 + 20 = 170. If
        // arsettleorgid 2 had won on param 1, that row would be skipped like the org-2 row in
        // wbSOAr, and the totals would be 12 and 120.
        assertAmount("13", row("billentry", 0).getBigDecimal("basearqty"));
        assertAmount("170", row("billentry", 0).getBigDecimal("aramount"));
    }
}
