// Stand-in for the host platform's application start hook.
package kd.bos.framework.lifecycle.appstart;

/** Run once when the application starts. */
public interface AppStarter {

    void start();
}
