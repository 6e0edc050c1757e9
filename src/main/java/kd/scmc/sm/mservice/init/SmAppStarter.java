/*
 * At application start, points the SDK hook that processes amounts during BOTP conversion at
 * BillTplHelper's implementation, so later conversions use it.
 */
package kd.scmc.sm.mservice.init;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.sdk.scmc.sm.SmInitializer;

/**
 * @Description sm模块应用启动类
 */
public class SmAppStarter implements AppStarter {

    @Override
    public void start() {

        // 初始化赋值的sdk接口
        SmInitializer.processAmount4BotpConvert = BillTplHelper::processAmount4BotpConvert;
    }
}
