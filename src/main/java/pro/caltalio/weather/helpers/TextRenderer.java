/*
 * Draws one line of text into a bitmap using an asset typeface, a colour, a one-pixel offset
 * shadow, optional fake bold and a size scaled by screen density. The bitmap is then round-tripped
 * through PNG into an ARGB_4444 result. It returns null if any step throws or decoding fails.
 */
package pro.caltalio.weather.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;

public class TextRenderer {
	
	public Bitmap renderText(String text, String fontAsset, int color, int shadowColor, int fontSize, boolean isBold) {
		Bitmap bitmap = null;
		try {
			// fontSize is multiplied by density and truncated, so 20 at density 1.5 gives 30
			// pixels.
			int size = (int)(fontSize * ResourceUtils.getDensity());
			
			Paint paint = new Paint();
            // A null typeface from the cache leaves the Paint on its default font.
            Typeface font = ResourceUtils.loadTypeface(fontAsset);

            paint.setAntiAlias(true);
            paint.setTypeface(font);
            paint.setColor(color);
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setFakeBoldText(isBold);
            paint.setShadowLayer(1, 1, 1, shadowColor);
            
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            
            // Adds fixed padding of 35 pixels in width and 25 in height beyond the measured text
            // bounds.
            Bitmap textBitmap = Bitmap.createBitmap(bounds.width() + 35, bounds.height() + 25, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(textBitmap);
            
            // Bounds are measured from the baseline, so top is negative. With top -20 and bottom
            // 5, the height is 25, the baseline sits at y 30, and the glyphs span y 10 to 35 in a
            // 50-pixel-high bitmap.
            canvas.drawText(text, bounds.left, bounds.bottom + bounds.height(), paint);
            
            // A density of 0 is Bitmap.DENSITY_NONE, so the bitmap is not rescaled when drawn.
            textBitmap.setDensity(0);
            
            // Re-encode as PNG and decode again into a fresh ARGB_4444 bitmap
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 50 has no effect.
            textBitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArray);
            // The source can be recycled because the encoded bytes already hold its content.
            textBitmap.recycle();
            
            byte[] imageData = byteArray.toByteArray();
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;

            System.gc();
            
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        } catch (Exception e) {
        	
        }
        return bitmap;
	}
}
