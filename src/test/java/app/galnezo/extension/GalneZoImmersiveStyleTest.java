package app.galnezo.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalneZoImmersiveStyleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void lookAndAccentsFromSettings() {
        assertFalse(GalneZoImmersiveStyle.isImmersive(context));
        assertEquals(0xFFFF4F7B, GalneZoImmersiveStyle.accent(context));
        assertEquals(0xFF1ED760, GalneZoImmersiveStyle.accent(context, false));

        prefs("settings_prefs").edit().putString("look", "IMMERSIVE").commit();
        prefs("support_reminder").edit().putString("accent_immersive", "blue")
            .putString("accent_classic", "crimson").commit();
        assertTrue(GalneZoImmersiveStyle.isImmersive(context));
        assertEquals(0xFF509BF5, GalneZoImmersiveStyle.accent(context));
        assertEquals(0xFF1ED760, GalneZoImmersiveStyle.accent(context, false));
        prefs("support_reminder").edit().putString("accent_classic", "orange").commit();
        assertEquals(0xFFFF9E3D, GalneZoImmersiveStyle.accent(context, false));
    }

    @Test
    public void alphaClampsAndSurfaceBlendsTheImmersiveAccent() {
        assertEquals(0xFF123456, GalneZoImmersiveStyle.withAlpha(0x00123456, 300));
        assertEquals(0x00123456, GalneZoImmersiveStyle.withAlpha(0xFF123456, -5));
        assertEquals(GalneZoImmersiveStyle.RAISED, GalneZoImmersiveStyle.tintedSurface(context, -1));
        prefs("support_reminder").edit().putString("accent_immersive", "purple").commit();
        assertEquals(0xFFAF7AF6, GalneZoImmersiveStyle.tintedSurface(context, 999));
        // 0xAF over 0x1C at 128/255: 0.502 * 175 + 0.498 * 28 = 101.8, rounds to 102 (0x66).
        assertEquals(0xFF664B8A, GalneZoImmersiveStyle.tintedSurface(context, 128));
    }
}
