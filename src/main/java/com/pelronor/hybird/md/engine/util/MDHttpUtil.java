/*
 * Turns a JSON request description into HTTP calls made through the HttpClientHelper singleton,
 * and passes each outcome on to a RequestListener. excuteRequest parses the request's text with
 * createRequestParam into values, body, files, headers and certificate entries, then picks a
 * helper call by the method name. download writes the response for a URL into a file at a given
 * path. Both wrap the listener in an HttpCallback that does nothing for a null listener, and
 * getUrlEncodedBody builds a form-encoded string from a map.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import okhttp3.Request;
import com.pelronor.HttpCallback;
import com.pelronor.HttpClientHelper;
import com.pelronor.RequestParam;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MDHttpUtil {
	private static Hashtable<String, Request> requests = new Hashtable<>();

	/**
	 * Reads the keys "data" (with "values", "body" and "files"), "headers" and "certificate" from
	 * the JSON text into a RequestParam; any key that is absent is skipped. A JSONException from
	 * parsing reaches the caller.
	 */
	public static RequestParam createRequestParam(String requestParam,
			Context context) throws JSONException {
		RequestParam param = new RequestParam();
		JSONObject requstJson = JSON.parseObject(requestParam);
		if (requstJson.containsKey("data")) {
			JSONObject value = requstJson.getJSONObject("data");
			if (value != null) {
				if (value.containsKey("values")) {
					JSONObject businessPamars = value.getJSONObject("values");
					Iterator<String> inter = businessPamars.keySet().iterator();
					while (inter.hasNext()) {
						String key = inter.next();
						// Entries whose value is null are left out, so they never reach the
						// request.
						if (businessPamars.get(key) != null)
							param.addValue(key, businessPamars.get(key).toString());
					}

				}
				if (value.containsKey("body")) {
					param.setBody(value.get("body").toString());
				}
				if (value.containsKey("files")) {
					JSONObject files = value.getJSONObject("files");
					Iterator<String> fileIter = files.keySet().iterator();
					while (fileIter.hasNext()) {
						String field = fileIter.next();
						Object fileValue = files.get(field);
						// An array gives several files under one form field; each non-null entry
						// is turned into a file path by MDModlueUtil.getRealFilePath with the
						// application context.
						if (fileValue instanceof JSONArray) {
							JSONArray fileArr = (JSONArray) fileValue;
							int fileArrCount = fileArr.size();
							for (int i = 0; i < fileArrCount; i++) {
								if (fileArr.get(i) != null)
									param.addFile(field, MDModlueUtil.getRealFilePath(
											fileArr.get(i).toString(), context
													.getApplicationContext()));
							}
						} else {
							if (fileValue == null)
								continue;
							param.addFile(field, MDModlueUtil.getRealFilePath(
									fileValue.toString(), context
											.getApplicationContext()));
						}
					}
				}
			}
		}
		if (requstJson.containsKey("headers")) {
			JSONObject headersJson = requstJson.getJSONObject("headers");
			if (headersJson != null) {
				Iterator<String> inter = headersJson.keySet().iterator();
				while (inter.hasNext()) {
					String key = inter.next();
					Object headerValue = headersJson.get(key);
					// Unlike "values", a null header value is kept and passed on as null.
					param.addHeader(key, headerValue == null ? null : headerValue
							.toString());
				}
			}
		}
		if (requstJson.containsKey("certificate")) {
			JSONObject certificateJson = requstJson.getJSONObject("certificate");
			if (certificateJson != null) {
				Iterator<String> inter = certificateJson.keySet().iterator();
				while (inter.hasNext()) {
					String key = inter.next();
					Object certificateValue = certificateJson.get(key);
					param.addCertificate(key, certificateValue == null ? null
									: certificateValue.toString());
				}
			}
		}
		return param;
	}

	/**
	 * Returns without any callback when download is null or its url or savePath is empty.
	 */
	public static void download(final Context context, MDDownload download,
			final RequestListener requestListener) {
		if (download == null)
			return;
		if (MDTextUtil.isEmpty(download.url))
			return;
		if (MDTextUtil.isEmpty(download.savePath))
			return;
		File file = new File(download.savePath);
		File dir = file.getParentFile();
		// Creates any missing parent directories before the helper writes to the file.
		if (!dir.exists())
			dir.mkdirs();
		// Characters in "/?:=&#@+$" are kept as they are, so the URL structure survives, while
		// others are percent-encoded; for example "a b" becomes "a%20b".
		download.url = Uri.encode(download.url, "/?:=&#@+$");
		HttpClientHelper.getInstance().downloadToFile(download.url, file,
				new HttpCallback() {

					@Override
					public void onSuccess(Map<String, Object> headers,
							String body) {
						if (requestListener != null)
							requestListener.onSucess(headers, null);

					}

					@Override
					public void onError(int code, String message) {
						// The toast shows on every download error, even when there is no listener.
						Toast.makeText(context.getApplicationContext(),
								"下载出错", Toast.LENGTH_LONG).show();
						if (requestListener != null)
							requestListener.onError(null, message);
					}

					@Override
					public void onProgress(long current, long total) {
						if (requestListener != null)
							requestListener.onProgress((int) total, (int) current);
					}
				});
	}
	/**
	 * A JSONException from createRequestParam is caught below, so a request whose text will not
	 * parse is never sent and the listener is never called.
	 */
	public static void excuteRequest(final Context context, final MDRequest request,
			final RequestListener requestListener) {

		try {
			if (MDTextUtil.isEmpty(request.url))
				return;
			// Only a method of "instance" gets its URL encoded here; other methods send
			// request.url unchanged.
			if (request.method.equals("instance")) {
				request.url = Uri.encode(request.url, "/?:=&#@+$");
			}
			// The request's toString output is parsed as JSON, so it must produce an object with
			// the keys createRequestParam reads.
			RequestParam param = createRequestParam(request.toString(), context);
			HttpCallback httpCallback = new HttpCallback() {
				@Override
				public void onSuccess(Map<String, Object> headers,
						String body) {
					if (requestListener != null)
						requestListener.onSucess(headers, body);

				}

				@Override
				public void onError(int code, String message) {

					if (requestListener != null)
						requestListener.onError(
								null,message);
				}

				@Override
				public void onProgress(long current, long total) {
					// Progress with a total of zero is dropped. Other updates reach the listener
					// only when request.report is set.
					if(total == 0)return;
					if (request.report) {
						if (requestListener != null)
							requestListener.onProgress(
									(int) total,
									(int) current);
					}
				}
			};
			Map<String, String> query = param == null ? null : param.getQueryParams();
			Map<String, String> forms = param == null ? null : param.getFormParams();
			Map<String, java.util.Set<String>> files = param == null ? null : param.getFileParams();
			String requestBody = param == null ? null : param.getBody();
			Map<String, String> header = param == null ? null :param.getHeaders();
			// A null or empty method is sent as a GET with the query map. Method names are matched
			// with equals, so case must match exactly.
			if(MDTextUtil.isEmpty(request.method)||request.method.equals("get")){
                HttpClientHelper.getInstance().requestText(request.dnsV4First,request.url, query, header, param.getCertificate(), request.tag, request.timeout, request.cache,request.ignore_cert,httpCallback);
			}else if (request.method.equals("post")) {
				HttpClientHelper.getInstance().postForm(request.dnsV4First,request.url, forms, header, param.getCertificate(), files,
						requestBody, request.tag,
						request.timeout, request.cache,request.ignore_cert, httpCallback);
			} else if (request.method.equals("put")) {

                HttpClientHelper.getInstance().requestPut(request.dnsV4First,request.url, query, header, param.getCertificate(), request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
            } else if (request.method.equals("delete")) {
                // The delete branch hands the query map to postJson, and head hands it to
                // requestJson.
                HttpClientHelper.getInstance().postJson(request.dnsV4First,request.url, query, header, param.getCertificate(), request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
            }else if(request.method.equals("head")){
                HttpClientHelper.getInstance().requestJson(request.dnsV4First,request.url, query, header, param.getCertificate(), request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);

            }

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

    /**
     * Builds key=value pairs joined by "&" in the map's iteration order, with keys and values
     * encoded as UTF-8. For example {"a":"x y","b":null} gives "a=x+y&b=". An empty map gives "".
     */
    public static String getUrlEncodedBody(Map<String,String>params){
        StringBuilder builder = new StringBuilder();
        Iterator<String> bodysIt = params.keySet().iterator();
        boolean first = true;
        while (bodysIt.hasNext()) {
            if(!first)
                builder.append("&");
            String key = bodysIt.next();
            String value = params.get(key)==null?null:params.get(key)+"";
            try {
                // Empty values are not encoded, and a null value is written as an empty string
                // after "=".
                if(!MDTextUtil.isEmpty(value))
                    value = URLEncoder.encode(value,"utf-8");
                key = URLEncoder.encode(key,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append(key).append("=").append(value==null?"":value);
            first = false;
        }
        return builder.toString();
    }

	public static void cancelRequest(String url) {
		if (MDTextUtil.isEmpty(url))return;
	}

}
