package app.galnezo.extension;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

final class GalneZoImmersiveStyle {

	static final int PAGE = 0xFF000000;
	static final int RAISED = 0xFF1C1C1E;
	static final int GLASS_FILL = 0xE02C2C34;
	static final int GLASS_EDGE = 0x1FFFFFFF;
	static final int TEXT = 0xFFFFFFFF;
	static final int TEXT_SECONDARY = 0x99FFFFFF;
	static final int TEXT_TERTIARY = 0x61FFFFFF;
	static final int SEPARATOR = 0x1AFFFFFF;
	static final int DESTRUCTIVE = 0xFFFF453A;

	private static final String SUPPORT_PREFS = "support_reminder";
	private static final String LOOK_PREFS = "settings_prefs";
	private static final String LOOK_KEY = "look";
	private static final String IMMERSIVE_ACCENT_KEY = "accent_immersive";

	private GalneZoImmersiveStyle() {}

	static boolean isImmersive(Context context) {
		// The look defaults to CLASSIC; "IMMERSIVE" selects this theme.
		SharedPreferences prefs = context.getSharedPreferences(LOOK_PREFS, Context.MODE_PRIVATE);
		return "IMMERSIVE".equals(prefs.getString(LOOK_KEY, "CLASSIC"));
	}

	/**
	 * The shared accent, read from the immersive accent slot.
	 */
	static int accent(Context context) {
		return accent(context, true);
	}

	/**
	 * A look-aware accent: immersive uses the 'accent_immersive' slot, classic the
	 * 'accent_classic' slot. An unset slot falls back to the look's default; an
	 * unknown value falls back to Spotify green.
	 */
	static int accent(Context context, boolean immersive) {
		String slot = immersive ? IMMERSIVE_ACCENT_KEY : "accent_classic";
		// Accent slots are read from the support_reminder preferences, not the file that holds the
		// look.
		String key = context.getSharedPreferences(SUPPORT_PREFS, Context.MODE_PRIVATE)
			.getString(slot, null);
		if (key == null) return immersive ? 0xFFFF4F7B : 0xFF1ED760;
		switch (key) {
			case "orange": return 0xFFFF9E3D;
			case "blue": return 0xFF509BF5;
			case "purple": return 0xFFAF7AF6;
			case "pink": return 0xFFF573A0;
			default: return 0xFF1ED760;
		}
	}

	static int withAlpha(int color, int alpha) {
		// An out-of-range alpha saturates, so 300 becomes 255 and -5 becomes 0. Only the RGB of
		// color is kept.
		int safeAlpha = Math.max(0, Math.min(255, alpha));
		return Color.argb(safeAlpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * A surface with a hint of the user's accent blended over {@link #RAISED} at the
	 * given alpha (0..255). 0 = no tint (plain RAISED).
	 */
	static int tintedSurface(Context context, int backgroundAlpha) {
		// This always uses the immersive accent slot, even when the classic look is active.
		return composite(accent(context), RAISED, backgroundAlpha);
	}

	private static int composite(int accent, int base, int alpha) {
		// Alpha is clamped to 0..255 first, so fraction stays within 0..1. With alpha 128 the
		// fraction is about 0.502, and a red of 255 over RAISED's 28 gives about 142.
		float fraction = Math.max(0, Math.min(255, alpha)) / 255f;
		int red = Math.round(Color.red(accent) * fraction + Color.red(base) * (1f - fraction));
		int green = Math.round(Color.green(accent) * fraction + Color.green(base) * (1f - fraction));
		int blue = Math.round(Color.blue(accent) * fraction + Color.blue(base) * (1f - fraction));
		// The result is always fully opaque, whatever alpha the accent or base carried.
		return Color.rgb(red, green, blue);
	}
}
