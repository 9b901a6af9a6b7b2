/*
 * Sends info and error messages through one static SLF4J logger named after Ulog, whichever class
 * calls it.
 */
package com.evvivex.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一日志输出 (SLF4J)
 */
public class Ulog {
    private static final Logger logger = LoggerFactory.getLogger(Ulog.class);

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void error(String msg) {
        logger.error(msg);
    }
}
