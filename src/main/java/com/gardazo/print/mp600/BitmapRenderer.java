package com.gardazo.print.mp600;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Draws text for the MP600/D60 and turns bitmaps into the printer's rows of dots.
 */
public class BitmapRenderer {
	/** dots in one printed row */
	public static final int PRINT_WIDTH = 384;

	/**
	 * Black text on white, wrapped to width and as tall as the text.
	 *
	 * @param align 0 left, 1 centre, 2 right
	 * @param style 0 normal, 1 bold, 2 italic, 3 bold italic
	 * @param fontPath a font file, or null for the default font
	 */
	public static Bitmap textToBitmap(String text, Context context, int textSize, int width, int align, int style,
			String fontPath) {
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		Typeface font = fontPath == null ? Typeface.DEFAULT : Typeface.createFromFile(fontPath);
		paint.setTypeface(Typeface.create(font, style));
		Layout.Alignment alignment = align == 1 ? Layout.Alignment.ALIGN_CENTER
				: align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(alignment).build();
		Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		layout.draw(canvas);
		return bitmap;
	}

	/**
	 * One bit a dot, 1 = dark, most significant bit leftmost, rows of 384 dots: a narrower bitmap
	 * is padded white, a wider one cut.
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		int rowBytes = PRINT_WIDTH / 8;
		int width = Math.min(bitmap.getWidth(), PRINT_WIDTH);
		byte[] dots = new byte[rowBytes * bitmap.getHeight()];
		int[] pixels = new int[width];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int pixel = pixels[x];
				int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				if (Color.alpha(pixel) >= 128 && gray < 128) {
					dots[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return dots;
	}
}
