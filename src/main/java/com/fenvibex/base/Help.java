/*
 * Turns a bitmap into one line of Base64 text by compressing it as PNG at full quality, and turns
 * such text back into a bitmap; null or empty text gives null.
 */
package com.fenvibex.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Converts images to and from the Base64 text that packets carry.
 */
public class Help {

	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		// NO_WRAP leaves out line breaks, so the whole image stays one unbroken value.
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap decodeBase64(String input) {
		if (TextUtils.isEmpty(input)) {
			return null;
		}
		byte[] bytes = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
