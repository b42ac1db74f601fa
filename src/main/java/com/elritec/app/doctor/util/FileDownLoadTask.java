/*
 * Downloads one URL on a background thread into a file under a "records" cache directory, named
 * after the URL's last path segment, then logs true or false on the UI thread. The URL given to
 * the constructor is used; arguments passed to execute are not read. loadFile logs the target path
 * and calls download, turning any exception into false. download streams the body to disk and
 * reports whether the file exists.
 */
package com.elritec.app.doctor.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownLoadTask extends AsyncTask<String, Void, Boolean> {
	private String url;
	private Context context;
	private static String tag = FileDownLoadTask.class.getSimpleName();
	
	public FileDownLoadTask(Context context, String url) {
		this.url = url;
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		return loadFile(url);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(tag, "download result " + result);
	}

	private boolean loadFile(String url) {
		boolean result = false;
		try {
			URL uri = new URL(url);
			String fileName = new File(uri.getFile()).getName();
			File file = FileUtil.getDiskCacheDir(context, "records", fileName);
			Log.d(tag, file.getAbsolutePath() + "");

			result = download(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean download(String url) throws Exception {
		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		File file = null;
		try {
			URL uri = new URL(url);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			// getInputStream throws for HTTP error statuses, so in that case no file is created.
			bis = new BufferedInputStream(conn.getInputStream());
			String fileName = new File(uri.getFile()).getName();
			file = FileUtil.getDiskCacheDir(context, "records", fileName);

			if (!file.exists()) {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}
			// Opening the stream truncates an existing file, so a rerun overwrites it.
			FileOutputStream fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			byte[] buf = new byte[1024];
			int c = -1;
			while ((c = bis.read(buf)) != -1) {
				bos.write(buf, 0, c);
				bos.flush();
			}
			Log.d(tag, "download success");
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapped and rethrown; loadFile catches it and returns false.
			throw new Exception(e);
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception(e);
			}
		}
		return (file != null && file.exists());
	}

}
