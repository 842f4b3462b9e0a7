package com.amazon.kso.blackbird.util;

/**
 * getMaxRetryCount bounds how many attempts are made. getDelayMs gives the wait before a given
 * attempt.
 */
public interface IBackOff {
    int getMaxRetryCount();
    /**
     * @param attemptNumber the retry attempt
     * @return number of milliseconds to wait
     */
    Long getDelayMs(int attemptNumber);
}
