/* Stand-in for the Cosmic platform class kd.bos.servicehelper.TimeServiceHelper (not the real platform). */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        // Reads the local JVM clock, unlike the real platform, which gives its server time.
        return new Date();
    }
}
