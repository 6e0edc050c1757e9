/*
 * Runs the assistant's list queries against the data loaded from ai.json and checks paging,
 * filtering and the default flags they return. Each list query returns a map whose "list" entry
 * holds one map per row; the field helper reads one column of those rows in order, so one assert
 * can cover a whole page. Other calls return a plain list of maps instead. Every test starts from
 * the same freshly loaded data.
 */
package kd.scmc.sm.mservice;

import static kd.scmc.sm.mservice.SalAIServiceImplTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.sm.testkit.Fixture;

/** The assistant's list queries, one test per distinct path. */
public class SalAIServiceImplListTest {

    /**
     * JUnit 4 creates a new test-class instance for each test method, so every test gets its own
     * service object.
     */
    private final SalAIServiceImpl service = new SalAIServiceImpl();

    @Before
    public void setUp() {
        // Loaded again before each test, so a test never sees data left over from another test.
        Fixture.load("ai.json");
    }

    // permitted sales orgs only, paged, filtered
    @Test
    public void salOrgListKeepsPermittedOrgsByPage() {
        // Page numbers start at 0. With a page size of 1, page 0 holds S01 and page 1 holds S02.
        Map<String, Object> first = service.querySalOrgList(0, 1, null, null);
        assertEquals(list("S01"), field(first, "number"));
        assertEquals(list("S02"), field(service.querySalOrgList(1, 1, null, null), "number"));
        // A null page and page size with a blank filter return both orgs, and the result reports a
        // page size of 20.
        Map<String, Object> all = service.querySalOrgList(null, null, " ", null);
        assertEquals(list("S01", "S02"), field(all, "number"));
        assertEquals(20, all.get("pageSize"));
        // The filters "S" and "South" together narrow the result to one org, the one with id 2.
        assertEquals(list(2L), field(service.querySalOrgList(0, 20, "S", "South"), "id"));
    }

    // customers that may take orders from the org
    @Test
    public void customerListKeepsUnblockedSalesCustomers() {
        // Org 1 with the filter "Acme" gives only C001. totalCount counts matching rows, here 1.
        Map<String, Object> r = service.queryCustomerList(1L, 0, 20, null, "Acme");
        assertEquals(list("C001"), field(r, "number"));
        assertEquals(1, r.get("totalCount"));
        // C002 is in the data but is never listed for org 1, even when searched for by number.
        assertTrue(field(service.queryCustomerList(1L, 0, 20, "C002", null), "id").isEmpty());
    }

    // bill types of a form with the default flag, biz types a bill type allows
    @Test
    public void billTypesAndTheirBizTypes() {
        // Two bill types come back. Only the first, id 11, is flagged as the default.
        List<Map<String, Object>> types = service.queryBillTypes(null);
        assertEquals(2, types.size());
        assertEquals(11L, types.get(0).get("id"));
        assertEquals(Boolean.TRUE, types.get(0).get("isDefault"));
        assertEquals(Boolean.FALSE, types.get(1).get("isDefault"));
        assertEquals("DN01", service.queryBillTypes("sm_delivernotice").get(0).get("number"));

        List<Map<String, Object>> bizTypes = service.queryBizTypes("sm_salorder", 11L);
        assertEquals(2, bizTypes.size());
        assertEquals("BT01", bizTypes.get(0).get("number"));
        assertEquals("Free sample", bizTypes.get(1).get("name"));
        // Biz types are looked up per form and bill type, so another form or bill type 12 gives an
        // empty list.
        assertTrue(service.queryBizTypes("sm_delivernotice", 11L).isEmpty());
        assertTrue(service.queryBizTypes("sm_salorder", 12L).isEmpty());
    }

    // the org's basedata with its base currency / default rate table flagged, prefix filter
    @Test
    public void currencyAndRateTableListsFlagTheOrgDefaults() {
        Map<String, Object> cur = service.queryCurrencyList(1L, 0, 20, null, null);
        // The default ids come back as strings ("31"), but the ids in the material list are
        // compared as longs.
        assertEquals("31", cur.get("baseCurrencyId"));
        assertEquals(list("31", "32"), field(cur, "id"));
        assertEquals(list(true, false), field(cur, "isbasecurrency"));
        assertEquals(list("USD"), field(service.queryCurrencyList(1L, 0, 20, "US", null), "number"));
        // Org 2 has no base currency among these rows, so no row is flagged.
        assertEquals(list(false, false), field(service.queryCurrencyList(2L, 0, 20, null, null), "isbasecurrency"));

        Map<String, Object> ex = service.queryExRateTableList(1L, 0, 20, null, null);
        assertEquals("41", ex.get("defaultExRateTableId"));
        assertEquals(list(true, false), field(ex, "isdefault"));
        assertEquals(list("ER02"), field(service.queryExRateTableList(1L, 0, 20, null, "Month"), "number"));
        // With no default rate table for the org, the key is absent or null.
        assertNull(service.queryExRateTableList(2L, 0, 20, null, null).get("defaultExRateTableId"));
    }

    // enabled line types of the biz type, default flagged
    @Test
    public void lineTypeListKeepsEnabledTypesOfTheBizType() {
        Map<String, Object> r = service.queryLineTypeList(25L, 0, 20, null, null);
        assertEquals(21L, r.get("defaultLineTypeId"));
        assertEquals(list("LT01", "LT02"), field(r, "number"));
        assertEquals(list(true, false), field(r, "isDefault"));
        assertEquals(list("LT02"), field(service.queryLineTypeList(25L, 0, 20, null, "Serv"), "number"));
        // Biz type 26 has no enabled line types, so both the list and the default id are empty.
        Map<String, Object> none = service.queryLineTypeList(26L, 0, 20, null, null);
        assertTrue(field(none, "id").isEmpty());
        assertNull(none.get("defaultLineTypeId"));
    }

    // enabled sales materials of the line types' material types, paged or by id
    @Test
    public void materialListsFollowLineTypes() {
        // With line type 21 for biz type 25, only material 71 is returned, carrying its master id
        // 61 and its base and sales unit numbers.
        Map<String, Object> goods = service.queryMaterialList(1L, null, 25L, 21L, 0, 20, null, null);
        List<Object> rows = castList(goods.get("list"));
        assertEquals(1, rows.size());
        Map<?, ?> bolt = (Map<?, ?>) rows.get(0);
        assertEquals(71L, bolt.get("id"));
        assertEquals(61L, bolt.get("masterId"));
        assertEquals("PCS", bolt.get("baseUnitNumber"));
        assertEquals("BOX", bolt.get("salesUnitNumber"));
        // Without a line type, both 71 and 72 come back. Page 1 with a page size of 1 then holds
        // only 72.
        assertEquals(list(71L, 72L), field(service.queryMaterialList(null, 11L, 25L, null, 0, 20, null, null), "id"));
        assertEquals(list(72L), field(service.queryMaterialList(1L, 11L, 25L, null, 1, 1, null, null), "id"));
        assertEquals(list(72L), field(service.queryMaterialList(1L, 11L, 25L, null, 0, 20, null, "Fit"), "id"));

        // Id 73 is never returned. Line type 21 narrows the ids to 71 (M001), and without it two
        // materials match.
        List<Map<String, Object>> byIds = service.queryMaterialByIds(1L, null, 25L, 21L, list(71L, 72L, 73L));
        assertEquals(1, byIds.size());
        assertEquals("M001", byIds.get(0).get("number"));
        assertEquals(2, service.queryMaterialByIds(1L, null, 25L, null, list(71L, 72L, 73L)).size());
    }

    // the material's base unit and the units of its conversions
    @Test
    public void unitListGivesTheMaterialsUnits() {
        // Null paging arguments still list every unit: material 61's base unit 51 and the unit of
        // its conversion, 52.
        Map<String, Object> r = service.queryUnitList(61L, null, null, null, null, null);
        assertEquals(list(51L, 52L), field(r, "id"));
        assertEquals(list("BOX"), field(service.queryUnitList(61L, 51L, 0, 20, "BO", null), "number"));
        assertEquals(list("PCS"), field(service.queryUnitList(62L, null, 0, 20, null, null), "number"));
    }

    /**
     * Collects the value of key from every row in order. A row without the key adds null, which
     * lets list(...) comparisons catch it.
     */
    private static List<Object> field(Map<String, Object> result, String key) {
        List<Object> values = new ArrayList<>();
        for (Object row : castList(result.get("list"))) {
            values.add(((Map<?, ?>) row).get(key));
        }
        return values;
    }

    /**
     * The cast is unchecked: it assumes the value is a list and does not check the type of its
     * elements.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) {
        return (List<Object>) o;
    }
}
