/* Stand-in for the Cosmic platform interface kd.bos.logging.Log (not the real platform). */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg, Throwable t);
}
