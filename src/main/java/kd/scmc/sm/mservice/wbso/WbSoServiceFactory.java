package kd.scmc.sm.mservice.wbso;

import kd.scmc.sm.mservice.wbso.impl.WbSOAmount;
import kd.scmc.sm.mservice.wbso.impl.WbSOAr;
import kd.scmc.sm.mservice.wbso.impl.WbSORevCfm;

/**
 * 销售订单回写服务工厂：按回写方法名取对应的回写服务
 */
public class WbSoServiceFactory {

    private WbSoServiceFactory() {
    }

    /**
     * 取回写方法对应的回写服务，每次调用返回新实例
     *
     * @param method 回写方法名：wbSOAr、wbSORevCfm、wbSOAmount
     * @return 对应的回写服务；其他方法名返回 null
     */
    public static WbSoService getConcreteWbService(String method) {
        // A new instance per call, because the services keep per-run state (tax records and the
        // tax flow service of the current run).
        if ("wbSOAr".equals(method)) {
            return new WbSOAr();
        }
        if ("wbSORevCfm".equals(method)) {
            return new WbSORevCfm();
        }
        if ("wbSOAmount".equals(method)) {
            return new WbSOAmount();
        }
        return null;
    }
}
