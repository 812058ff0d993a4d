/*
 * Captures an activity's window as a bitmap with the status bar and a given bottom strip cut off,
 * and writes bitmaps as PNG files into a fixed folder under external storage. saveBitmap records
 * its outcome and folder in static fields that every instance shares.
 */
package pro.caltalio.weather.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ScreenCapture {
	private static final String storageRoot = Environment
			.getExternalStorageDirectory().getPath();
	public static final String cacheDirectory = storageRoot
			+ "/MIUI/weather/imgLifeCache/";
	public static boolean saved = false;
	public static String savedPath;

	public ScreenCapture(Context context) {
	}

	public Bitmap captureScreen(Activity activity, int navBarHeight) {
		View decorView = activity.getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap fullScreenshot = decorView.getDrawingCache();
		if (null == fullScreenshot) {
			return null;
		}
		Rect rect = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame is taken as the status bar height, and the crop
		// starts 4 pixels below it.
		int statusBarHeight = rect.top;
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// Example: a 1920-pixel-high display, a 72-pixel status bar and navBarHeight 96 give a
		// crop starting at row 76 that is 1920 - 76 - 96 = 1748 rows tall.
		Bitmap bitmap = Bitmap.createBitmap(fullScreenshot,
				0, statusBarHeight + 4, width,
				height - (statusBarHeight + 4) - navBarHeight);
		decorView.destroyDrawingCache();
		return bitmap;
	}

	public boolean saveBitmap(Bitmap bitmap, String filename) {
		savedPath = cacheDirectory;
		File savePathToCheck = new File(savedPath);
		if (!savePathToCheck.exists()) {
			savePathToCheck.mkdirs();
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// PNG is lossless, so the quality value 40 is ignored by the compressor.
		bitmap.compress(Bitmap.CompressFormat.PNG, 40, outputStream);

		File myCaptureFile = new File(savedPath, filename);

		try {
			myCaptureFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(myCaptureFile);
			fos.write(outputStream.toByteArray());
			fos.close();
			// saved is overwritten on each call, so it reflects only the most recent save.
			saved = true;
		} catch (Exception e) {
			saved = false;
		}
		return saved;
	}
}
