/*
 * Chooses typefaces for regular and bold text by platform level. From Lollipop on, regular text
 * uses the light sans-serif family, otherwise the system default; bold is the default bold
 * typeface either way.
 */
package org.belbevio.WifiManager.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

public class FontCompat {
	
	public final Typeface fontDefault;
	public final Typeface fontBold;
	/**
	 * Typeface.BOLD in both branches of get.
	 */
	public final int styleBold;
	
	private static final String FONT_FAMILY_MATERIAL_MEDIUM = "sans-serif-medium";
	private static final String FONT_FAMILY_MATERIAL_LIGHT = "sans-serif-light";
	
	private FontCompat(Typeface fontDefault, Typeface fontBold, int styleBold) {
		this.fontDefault = fontDefault;
		this.fontBold = fontBold;
		this.styleBold = styleBold;
	}

	public static FontCompat get(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Typeface thinFont = Typeface.create(FONT_FAMILY_MATERIAL_LIGHT, Typeface.NORMAL);
			Typeface boldFont = Typeface.DEFAULT_BOLD;
			return new FontCompat(thinFont, boldFont, Typeface.BOLD);
		}
		
		return new FontCompat(Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.BOLD);
	}

	/**
	 * Returns the same family that get uses for regular text on Lollipop and later, and null on
	 * earlier versions, where get uses the default.
	 */
	public static String getThinFontNameOrNull() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return FONT_FAMILY_MATERIAL_LIGHT;
		}
		
		return null;
	}
}
