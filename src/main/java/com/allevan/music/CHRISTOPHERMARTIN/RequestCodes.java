/*
 * Hands out request codes 1001, 1002 and so on, a different one for each call, even across
 * threads.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
