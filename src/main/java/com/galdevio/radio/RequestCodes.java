/*
 * Hands out distinct ints from one process-wide counter; the counter is atomic, so concurrent
 * calls never get the same code.
 */
package com.galdevio.radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: made with flags 0, two that differ only in their extras
 * would be one, so each gets its own code.
 */
public class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	/** A code that no earlier call gave. */
	public static int next() {
		// The first code is 1; after Integer.MAX_VALUE, the codes wrap to negative values.
		return last.incrementAndGet();
	}
}
