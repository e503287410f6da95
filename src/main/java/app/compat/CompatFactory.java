/*
 * Picks one CompatImpl for the whole process at class load: ModernCompat when the SDK level is
 * null or at least 34, otherwise LegacyCompat.
 */
package app.compat;

import app.modern.ModernCompat;

import app.sdk.SdkLevel;

public abstract class CompatFactory {
	public static final CompatImpl impl;

	static {
		Integer num = SdkLevel.sdkInt;
		impl = ((num == null || num.intValue() >= 34) ? new ModernCompat() : new LegacyCompat());
	}

	public CompatFactory() {
	}

	public CompatFactory(int n) {
	}
}
