/* Stand-in for the Cosmic platform class kd.bos.logging.LogFactory (not the real platform): logs to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }
        };
    }
}
