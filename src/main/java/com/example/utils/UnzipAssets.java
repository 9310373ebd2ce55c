/*
 * Copies an asset byte for byte into the files directory under the same name, unless that file
 * already exists. A failed copy deletes the partial file and returns false, so the next call tries
 * again.
 */
package com.example.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts an asset into the application's files directory, once: an existing file stays.
 */
public class UnzipAssets {
	public static boolean releaseData(Context context, String name) {
		File target = new File(context.getFilesDir(), name);
		if (target.exists()) return true;
		try {
			InputStream in = context.getAssets().open(name);
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception ex) {
			target.delete();
			return false;
		}
	}
}
