/*
 * Holds a lazily built table of 124 emoji entries, each pairing a drawable looked up by name with
 * a text code, and decodes each bitmap only on first request. Every lookup calls loadEmojis first;
 * entries and decoded bitmaps stay cached in the object, and getInstance shares one object built
 * with the first Context it receives.
 */
package com.dorrodex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class EmojiManager {

	private static EmojiManager instance = null;

	private Context context;
	private ArrayList<Emoji> emojis = new ArrayList<Emoji>();

	public static class Emoji {
		public int resId;
		public String code;
		public Bitmap bitmap;
	}

	public EmojiManager(Context context) {
		this.context = context;
	}

	public static EmojiManager getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiManager(context);
		}
		return instance;
	}

	public int getCount() {
		loadEmojis();
		return emojis.size();
	}

	public Emoji getEmoji(int position) {
		loadEmojis();

		// Negative or too-large positions give null instead of throwing.
		if (position < 0 || position >= emojis.size())
			return null;

		return emojis.get(position);
	}

	public Emoji findEmoji(String code) {
		loadEmojis();

		for (int i = 0; i < emojis.size(); ++i) {
			Emoji emoji = emojis.get(i);
			if (emoji.code.equals(code)) {
				return emoji;
			}
		}
		return null;
	}

	public Bitmap getBitmapAt(int position) {
		loadEmojis();

		if (position < 0 || position >= emojis.size())
			return null;

		Emoji emoji = emojis.get(position);

		// Decoded once and kept on the entry, so repeat calls return the same Bitmap.
		if (emoji.bitmap == null) {
			emoji.bitmap = BitmapFactory.decodeResource(context.getResources(),
					emoji.resId);
		}

		return emoji.bitmap;
	}

	public Bitmap getBitmapByCode(String code) {
		loadEmojis();

		for (int i = 0; i < emojis.size(); ++i) {
			Emoji emoji = emojis.get(i);
			if (emoji.code.equals(code)) {
				if (emoji.bitmap == null) {
					emoji.bitmap = BitmapFactory.decodeResource(context
							.getResources(), emoji.resId);
				}
				return emoji.bitmap;
			}
		}

		return null;
	}

	public void loadEmojis() {
		if (emojis.size() == 0) {
			int code = 0x1000;

			for (int i = 1; i <= 124; ++i) {
				Emoji emoji = new Emoji();
				// For example, i = 7 looks up emoji_007; a missing drawable gives resId 0.
				emoji.resId = context.getResources().getIdentifier(
						String.format("emoji_%03d", i), "drawable",
						context.getPackageName());
				// Codes follow list order: position 0 is face-4096 and position 123 is face-4219.
				emoji.code = "face-" + code++;
				emojis.add(emoji);
			}
		}
	}
}
