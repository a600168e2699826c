/*
 * Exposes one shared instance whose single method logs a throwable at error level, with its stack
 * trace.
 */
package com.rp.sip.utils;

import org.apache.logging.log4j.Logger;

public class CommonUtils {

    private static final CommonUtils COMMON_UTILS = new CommonUtils();

    public static CommonUtils getCommonUtils() {
        return COMMON_UTILS;
    }

    public void printExceptionFormat(Logger logger, Throwable e) {
        logger.error(e.toString(), e);
    }
}
