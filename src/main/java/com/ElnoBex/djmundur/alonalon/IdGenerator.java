package com.ElnoBex.djmundur.alonalon;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from each other, e.g. request codes of PendingIntents.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
