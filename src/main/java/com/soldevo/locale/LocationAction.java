package com.soldevo.locale;

/**
 * Location actions define the state of location after a location has been
 * retrieved
 *
 */
public enum LocationAction {

	/**
	 * Stop requesting locations from providers; accept the collected location.
	 */
	STOP,

	/**
	 * Continue to request locations from providers at low power.
	 */
	CONTINUE_LOW_POWER,

	/**
	 * Continue to request locations from providers at medium power.
	 */
	CONTINUE_MEDIUM_POWER,

	/**
	 * Continue to request locations from providers at high power.
	 */
	CONTINUE_HIGH_POWER;

	/**
	 * Highest allowed criteria value.
	 */
	private static final int MAX_CRITERIA_VALUE = 3;

	/**
	 * Lowest allowed criteria value.
	 */
	private static final int MIN_CRITERIA_VALUE = 1;

	/**
	 * Checks if the action allows for a given power level.
	 *
	 * @param criteria Power level in [1, 3].
	 * @return if the action allows a given power level.
	 */
	public final boolean allowsPowerLevel(final int criteria) {
		// Levels outside [1, 3] throw, including 0.
		if (criteria > MAX_CRITERIA_VALUE || criteria <= 0) {
			throw new IllegalArgumentException(
					String.format(
							"criteria value %d is out of bounds [%d, %d]",
							criteria, MIN_CRITERIA_VALUE, MAX_CRITERIA_VALUE));
		}

		// An action allows every level up to its ordinal. CONTINUE_LOW_POWER allows 1,
		// CONTINUE_MEDIUM_POWER allows 1 and 2, CONTINUE_HIGH_POWER allows 1 to 3, and STOP allows
		// none.
		if (this.ordinal() < criteria) {
			return false;
		}

		return true;
	}

	/**
	 * @param test_pow Power level to test against
	 * @return If the location power level is at least a given power level
	 */
	public final boolean isAtLeast(final LocationAction test_pow) {
		if (test_pow == null) {
			throw new IllegalArgumentException(
					"toCompare cannot be null");
		}
		// Compares by declaration order, so reordering the constants changes the result.
		return this.ordinal() >= test_pow.ordinal();
	}
}
