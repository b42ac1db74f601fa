package com.elritec.app.doctor.util;

import android.content.Context;

import java.io.File;

public class FileUtil {
	/**
	 * The file dirName/fileName under the external cache dir, or under the internal one when no
	 * external storage is mounted. Neither the directory nor the file is created here.
	 */
	public static File getDiskCacheDir(Context context, String dirName, String fileName) {
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(new File(cacheDir, dirName), fileName);
	}
}
