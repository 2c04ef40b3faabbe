// Stands in for a class of the SDK's utils plugin (outside this project): numbers pay orders.
package cn.uc.gamesdk.sa.plugin.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class OrderIds {
	private static final AtomicInteger sequence = new AtomicInteger();

	public static String next(String packageName, int amount) {
		return packageName + "-" + sequence.incrementAndGet() + "-" + amount;
	}
}
