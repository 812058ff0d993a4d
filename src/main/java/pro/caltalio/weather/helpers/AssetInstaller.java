/*
 * Copies bundled .apk assets into the app's private files directory and hands each copy to the
 * system package installer through a VIEW intent. It can also check by package name whether an app
 * is already installed. extractAssets lists the assets, copies each match with copyStream and then
 * calls installApk. The Context given to the constructor supplies the assets, the files directory,
 * activity starts and the package manager for every call.
 */
package pro.caltalio.weather.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class AssetInstaller {
	private Context context;
	
	public AssetInstaller(Context ctx) {
		context = ctx;
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len = 0;
		
		// read returns -1 at end of stream, and only len bytes are written because the last read
		// may fill the buffer only partly.
		while ( (len = in.read(buf)) != -1 ) {
			out.write(buf, 0, len);
		}
	}
	
	private void installApk(String pathToApkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(pathToApkFile)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/**
	 * Copies every top-level .apk asset to the files directory and opens the package installer for
	 * each one. The file is made world-readable so the installer, running in another process, can
	 * open it.
	 */
	public void extractAssets() {
		AssetManager amanager = context.getAssets();
		String[] files = null;
		try {
			files = amanager.list("");
		} catch (Exception e) {
		}
		
		for (String file : files) {
			// The match is case-sensitive and only top-level asset names are listed, so "x.APK" or
			// a file in a subfolder is skipped.
			if (!file.endsWith(".apk")) continue;
			try {
				InputStream in = amanager.open(file);
				File apkFile = new File(context.getFilesDir(), file);
				OutputStream out = new FileOutputStream(apkFile);
				copyStream(in, out);
				in.close();
				out.flush();
				out.close();
				apkFile.setReadable(true, false);
				String pathToApkFile = apkFile.getPath();
		        // Installation runs only after both streams are closed, so the installer sees the
		        // complete file.
		        installApk(pathToApkFile);
			} catch (Exception e) {
				Log.e("asset", e.getMessage());
			}
		}
	}
	
	public boolean isPackageInstalled(String packagename) {
	    List<ApplicationInfo> packages;
	    PackageManager pm;
	    
	    boolean result = false;
	    pm = context.getPackageManager();
	    // A flags value of 0 requests no extra per-application data, since only packageName is
	    // compared.
	    packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(packagename)) {
	            result = true;
	            break;
	        }
	    }
	    
	    return result;
	}
}
