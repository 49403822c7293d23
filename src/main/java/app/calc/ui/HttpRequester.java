/*
 * Sends one form-encoded POST off the main thread and passes the reply to a callback on the main
 * thread, split into lines and |-separated fields. Callers fill params and resultCallback, then
 * call execute(page); page is appended to baseUrl. On any failure doInBackground returns null and
 * leaves the reason in errorMessage, which onPostExecute hands to onError.
 */
package app.calc.ui;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 向服务器 POST 参数（表单编码），应答每行一条记录，字段以 | 分隔
 */
public class HttpRequester extends AsyncTask<String, Void, String> {
	public interface ResultCallback {
		/**
		 * rows holds the parsed non-empty lines; body is the raw reply text.
		 */
		void onResult(ArrayList<String[]> rows, String body);

		void onError(String message);
	}

	public final String baseUrl;
	public HashMap<String, String> params = new HashMap<String, String>();
	public ResultCallback resultCallback;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask runs these in that
	 * order.
	 */
	public String errorMessage = null;

	public HttpRequester(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	protected String doInBackground(String... page) {
		try {
			StringBuilder form = new StringBuilder();
			// HashMap iteration order decides the field order. Example: {a=1, b="x y"} becomes
			// "a=1&b=x+y", because URLEncoder turns a space into '+'.
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			// Only the first argument to execute is used.
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + page[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200, including other 2xx codes, is an error. Example: a 500
			// reply gives errorMessage "HTTP 500".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorMessage = "HTTP " + conn.getResponseCode();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			// valueOf turns a null exception message into the text "null".
			errorMessage = String.valueOf(e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String body) {
		if (resultCallback == null)
			return;
		if (body == null) {
			resultCallback.onError(errorMessage);
			return;
		}
		ArrayList<String[]> rows = new ArrayList<String[]>();
		// Accepts both \n and \r\n line endings.
		for (String line : body.split("\r?\n")) {
			// Blank lines are skipped. The -1 limit keeps trailing empty fields: "a||" gives ["a",
			// "", ""].
			if (line.length() > 0)
				rows.add(line.split("\\|", -1));
		}
		resultCallback.onResult(rows, body);
	}
}
