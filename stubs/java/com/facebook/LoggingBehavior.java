package com.facebook;

/**
 * Stand-in for the Facebook SDK's logging switches.
 */
public enum LoggingBehavior {
    REQUESTS, INCLUDE_ACCESS_TOKENS, INCLUDE_RAW_RESPONSES, DEVELOPER_ERRORS
}
