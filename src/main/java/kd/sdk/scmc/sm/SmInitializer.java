package kd.sdk.scmc.sm;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 销售管理对外SDK接口：应用启动时由销售管理赋值，供其他应用调用
 */
public class SmInitializer {

    private SmInitializer() {
    }

    /**
     * 下推转换后的单据金额处理：按单价、数量、税率重算分录金额及表头合计。
     * <p>
     * Null until the sales app has started (SmAppStarter.start() points it at
     * BillTplHelper::processAmount4BotpConvert). Callers apply it to the converted bill:
     * {@code SmInitializer.processAmount4BotpConvert.accept(bill)}.
     */
    public static Consumer<DynamicObject> processAmount4BotpConvert;
}
