package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.log.Logger;

import java.util.concurrent.ThreadLocalRandom;

import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
public class RetryDelayHelper implements IBackOff {
    private static final Logger log = new Logger("kso.RetryDelayHelper");

    @Builder.Default
    private long baseTimeout = 5; // Base timeout in milliseconds

    @Builder.Default
    private int maxRetryCount = 5;

    @Builder.Default
    private int jitterMax = 60000; // Max jitter in milliseconds

    @Builder.Default
    private int jitterMin = 0; // Min jitter in milliseconds

    @Builder.Default
    private boolean firstRetryImmediate = false;

    @Override
    public Long getDelayMs(int retryAttempted) {
        // Zero or negative attempts have no delay and return null.
        if (retryAttempted <= 0) {
            return null;
        }
        // Attempts beyond maxRetryCount are capped, so with defaults the factor stops growing at
        // 31.
        int attempt = Math.min(retryAttempted, maxRetryCount);

        if (firstRetryImmediate) {
            // With this flag set, attempt 1 gets factor 0, so its delay is jitter alone, not zero.
            attempt--;
        }

        // Exponential formula to Calculates the scaling factor:
        // For attempt 1, 2^attempt - 1 = 2^1 - 1 = 1, which results in a scaling factor of 1.
        // For attempt 5, 2^5 - 1 = 32 - 1 = 31, which results in a scaling factor of 31.
        int factor = (1 << attempt) - 1; // 2^attempt - 1

        // The +1 makes jitterMax inclusive. nextInt throws if jitterMax is less than jitterMin.
        int random = ThreadLocalRandom.current().nextInt(jitterMin, jitterMax + 1);

        // Example: attempt 3 with base 5 gives 7 * 5 = 35 ms plus jitter of 0 to 60000 ms.
        long delayMs =  factor * baseTimeout + random;

        log.debug("getDelayMs",
                String.format("Re-Attempt No.: [%s] at after ms (random [%s] + factor [%s] * baseTimeOut [%s]) = [%s]",
                        attempt, random, factor, baseTimeout, delayMs));


        return delayMs;
    }

    @Override
    public int getMaxRetryCount() {
        return this.maxRetryCount;
    }
}
