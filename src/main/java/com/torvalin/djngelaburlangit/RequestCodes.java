package com.torvalin.djngelaburlangit;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Source of unique request codes for PendingIntents.
 */
class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    /** @return A request code that has not been handed out before */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
