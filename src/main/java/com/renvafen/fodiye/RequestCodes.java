package com.renvafen.fodiye;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so PendingIntents never match an earlier one.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return last.incrementAndGet();
    }
}
