package bnw.project.wallpaper.util;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Blocking calls to the app's server; they run on the calling thread. A failure never throws:
 * send gives "" and download false.
 */
public class HTTPConnector {

	/** Collects the body of one response; body stays null on any failure. */
	private static class Result extends AsyncHttpResponseHandler {
		byte[] body;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			body = responseBody == null ? new byte[0] : responseBody;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			body = null;
		}
	}

	private static SyncHttpClient client() {
		SyncHttpClient client = new SyncHttpClient();
		client.setMaxRetriesAndTimeout(0, 0);
		return client;
	}

	/**
	 * POSTs params (multipart when one of them is a File) and returns the trimmed body, or "" when
	 * the call fails.
	 */
	public static String send(String url, RequestParams params) {
		try {
			Result result = new Result();
			client().post(url, params, result);
			if (result.body != null) {
				return convertToString(new String(result.body, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * GETs url into path. True only when the whole file was written; a failed call leaves no file.
	 */
	public static boolean download(String url, String path) {
		File file = new File(path);
		try {
			Result result = new Result();
			client().get(url, result);
			if (result.body == null) return false;

			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(result.body);
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		}
		return false;
	}

	/** A server reply without its byte order mark and surrounding white space. */
	public static String convertToString(String response) {
		if (response == null) return "";
		return response.replace("\uFEFF", "").trim();
	}

	/** The substitution the server expects for a password. */
	public static String encrypt_data(String str) {
		String base_key = "+:-._@%0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String key = "Q1Wq2dE3w4R5fT.6e7g8Y9Uh0IrjO+Pkt:lASzDyxFGcuvH@bJiKLnZ%omX-CpVa_BNsM";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			sb.append(key.charAt(base_key.indexOf(str.charAt(i))));
		}
		return sb.toString();
	}
}
