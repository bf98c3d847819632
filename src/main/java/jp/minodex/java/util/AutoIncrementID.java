/*
 * Issues sequential int IDs from one static atomic counter, so concurrent callers each get a
 * distinct value.
 */
package jp.minodex.java.util;

import java.util.concurrent.atomic.AtomicInteger;

public class AutoIncrementID {
	private final static AtomicInteger counter = new AtomicInteger(100);

	/*
	 * 101から始まる連番IDを返す
	 */
	static public int getID() {
		return counter.incrementAndGet();
	}
}
