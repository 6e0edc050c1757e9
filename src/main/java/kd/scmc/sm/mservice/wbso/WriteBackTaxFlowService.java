package kd.scmc.sm.mservice.wbso;

/**
 * 回写过程中的税费流水服务，生命周期为一次回写（doWbExecute 的 try-with-resources）
 */
public class WriteBackTaxFlowService implements AutoCloseable {

    private WriteBackTaxFlowService() {
    }

    /**
     * 创建一次回写使用的税费流水服务
     */
    public static WriteBackTaxFlowService createInstance() {
        return new WriteBackTaxFlowService();
    }

    /**
     * 结束本次回写的税费流水记录
     */
    @Override
    public void close() {
        // The tax records changed during the run are saved by ScmTracingTaxHelper.saveDirtyTaxRecords
        // after each batch, so nothing is left to save when the run ends.
    }
}
