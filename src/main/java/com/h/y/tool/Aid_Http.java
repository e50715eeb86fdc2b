package com.h.y.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Aid_Http {

	/**
	 * 下载文件
	 *
	 * @param url
	 * @param file   保存路径, missing parent folders are made
	 * @param append true appends to the file instead of replacing it
	 * @return the number of bytes written, or -1 on any failure (an error status, an unreachable
	 *         host), after which the file is deleted unless appending, so no partial download
	 *         is reused
	 */
	public static long HttpDownFile(String url, String file, boolean append) {
		HttpURLConnection conn = null;
		File f = new File(file);
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status of 400 or above is thrown so that an error body is never saved as the
			// file, and the catch below removes what the open may have created.
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			f.getParentFile().mkdirs();
			long count = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(f, append)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; count += n) {
					out.write(buffer, 0, n);
				}
			}
			return count;
		} catch (Exception e) {
			// When appending, the earlier content is kept, so the file may end with a partial
			// tail.
			if (!append) {
				f.delete();
			}
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
