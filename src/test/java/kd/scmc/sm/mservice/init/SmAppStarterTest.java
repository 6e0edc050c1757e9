/*
 * Checks that starting the app installs the SDK hook that recomputes amounts on a converted sales
 * order. The test clears the static hook and runs start(). It then passes order 100 from the
 * loaded data through the hook and checks the first row and the header totals.
 */
package kd.scmc.sm.mservice.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.testkit.Fixture;
import kd.sdk.scmc.sm.SmInitializer;

public class SmAppStarterTest {

    @Before
    public void setUp() {
        Fixture.load("writeback.json");
    }

    /** start() hooks the SDK so a converted bill's amounts are recomputed (tax-inclusive price leads). */
    @Test
    public void startHooksAmountProcessingForConvertedBills() {
        // setUp has already run start() through Fixture.load, so the hook is cleared first;
        // otherwise the not-null check would pass even if start() set nothing.
        SmInitializer.processAmount4BotpConvert = null;
        new SmAppStarter().start();
        assertNotNull(SmInitializer.processAmount4BotpConvert);

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(100L, "sm_salorder");
        SmInitializer.processAmount4BotpConvert.accept(bill);

        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // compareTo is used rather than equals, so a stored scale such as 100.00 still matches.
        // With the tax-inclusive side leading, the row keeps 1130 with tax and 1000 without, and
        // the header totals show the same 1000 and 1130.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("1130").compareTo(row.getBigDecimal("amountandtax")));
        assertEquals(0, new BigDecimal("1000").compareTo(row.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("1000").compareTo(bill.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("1130").compareTo(bill.getBigDecimal("totalallamount")));
    }
}
