/*
 * Decides from an eligible-tick count whether a spawn roll is due or forced. A negative threshold
 * counts as 0, so any non-negative count meets it.
 */
package dev.dorrario.dreamshift.slippage;

public final class SlippageSpawnTiming {
	private SlippageSpawnTiming() {
	}

	public static boolean isRollDue(int eligibleTicks, int minimumEligibleTicks) {
		return eligibleTicks >= Math.max(0, minimumEligibleTicks);
	}

	public static boolean isForced(int eligibleTicks, int maximumEligibleTicks) {
		return eligibleTicks >= Math.max(0, maximumEligibleTicks);
	}
}
