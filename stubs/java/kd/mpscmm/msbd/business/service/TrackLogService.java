// Small working replacement of the shared supply-chain app's TrackLogService: writes the start, end
// and in-between steps of a traced service call as log lines of the host's log.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrackLogService {

    private final Log log;
    private final String app;

    public TrackLogService(Class<?> clazz, String app) {
        this.log = LogFactory.getLog(clazz);
        this.app = app;
    }

    public void startInfo(String msg) {
        log.info(line("start", msg));
    }

    public void endInfo(String msg) {
        log.info(line("end", msg));
    }

    public void info(String msg) {
        log.info(line("info", msg));
    }

    public void warn(String msg) {
        log.warn(line("warn", msg));
    }

    public void error(String msg) {
        log.error(line("error", msg));
    }

    private String line(String step, String msg) {
        return "[" + app + "][" + step + "] " + msg;
    }
}
