/*
 * Loads typefaces from the fonts asset folder and keeps up to 12 of them per instance in an LRU
 * cache keyed by asset path.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.LruCache;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FontUtil {

	/** An <code>LruCache</code> for previously loaded typefaces. */
	private LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);
	private final AssetManager assetManager;

	@Inject
	public FontUtil(AssetManager assetManager) {
		this.assetManager = assetManager;
	}


	public final Typeface loadTypeface(String assetPath) {
		// On a cache miss, "x.ttf" is loaded from "fonts/x.ttf" and cached under "x.ttf".
		Typeface typeface = typefaceCache.get(assetPath);

		if (typeface == null) {
			typeface = Typeface.createFromAsset(assetManager, String.format("fonts/%s", assetPath));
			typefaceCache.put(assetPath, typeface);
		}

		return typeface;
	}

}
