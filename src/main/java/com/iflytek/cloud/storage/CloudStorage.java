/*
 * Client for a file storage service that fetches access tokens, uploads files as multipart forms,
 * merges uploaded chunks and starts downloads. Each public entry point rejects an empty parameter
 * map and copies only the keys its operation accepts into a fresh map. It then adds the app id and
 * hands the map to a private sender, which builds the URL and registers a listener. Responses are
 * parsed as JSON and reported through the caller's listener, together with the request id the
 * public method returns. Small-file uploads whose fmt is pcm are Speex-encoded before sending. One
 * shared instance is created through createCloudStorage and cleared by destroy.
 */
package com.iflytek.cloud.storage;

import android.content.Context;
import android.os.Environment;

import com.iflytek.cloud.storage.file.FormFile;
import com.iflytek.cloud.storage.listener.HttpRequestListener;
import com.iflytek.cloud.storage.listener.TokenListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.cloud.storage.util.HttpUtil;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.download.api.DownloadHelper;
import com.iflytek.download.api.DownloadManager;
import com.iflytek.download.factory.DownloadFactory;
import com.iflytek.download.impl.DownloadConfig;
import com.iflytek.net.factory.RequestFactory;
import com.iflytek.net.request.BodyProvider;
import com.iflytek.net.request.HttpRequest;
import com.iflytek.net.request.HttpTask;
import com.iflytek.net.request.UploadConfig;
import com.iflytek.speex.SpeexEncoder;
import com.iflytek.util.file.FileUtils;
import com.iflytek.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云存储库类
 * 
 */
public class CloudStorage {
	/**
	 * Set once by obtainInstance and reset to null by destroy, so getCloudStorage returns null
	 * before creation or after destroy.
	 */
	private static CloudStorage instance = null;

	/**
	 * Whitelists applied by filterParams; any caller key not named in the matching array is
	 * dropped before the request is built.
	 */
	private static final String[] BIG_FILE_PARAM_KEYS = { "replication", "ttl",
			"collection", "action", "uid", "id", "fileName", "token" };
	private static final String[] SMALL_FILE_PARAM_KEYS = { "replication",
			"ttl", "uid", "fmt", "collection", "fileName", "token" };
	private static final String[] DOWNLOAD_PARAM_KEYS = { "fid", "token", "uid" };
	private static final String[] MERGE_PARAM_KEYS = { "replication", "ttl",
			"collection", "uid", "action", "chunkArray", "token" };
	private static final String[] TOKEN_PARAM_KEYS = { "X-Expiration" };

	private Context context;

	private String appId;

	private String uploadUrl;

	private DownloadHelper downloader;

	private String downloadPath = DownloadConfig.DEFAULT_DOWNLOAD_PATH;

	private String uploadPath = UploadConfig.DEFAULT_UPLOAD_PATH;

	/**
	 * While true, requests use the port-qualified address set in the constructor; once false, each
	 * send overwrites uploadUrl with the other address, and setting it back to true does not
	 * restore the first one.
	 */
	private boolean isTestUrl = true;

	/**
	 * Replaced with SpeexEncoder.getInstance() at the start of every upload, whether or not that
	 * upload encodes anything.
	 */
	private SpeexEncoder speexEncoder = null;

	protected CloudStorage(Context ctx, String appId) {
		this.uploadUrl = "http://storage.example:1208/rest/v1/file";
		this.context = ctx;
		this.appId = appId;
	}

	/**
	 * Posts params to the token endpoint and returns the request id at once, with the result
	 * arriving later through listener. The failure code is the transport's own code on error, 1001
	 * for an empty body, a missing token key or a token equal to a single space, and 1002 when the
	 * body is not JSON. With a null listener the response is ignored.
	 */
	private long requestToken(Map<String, String> params, int what,
			final TokenListener listener) {

		HttpRequest request = RequestFactory.createRequest(what, null);
		final long requestId = request.getRequestId();

		request.setListener(new HttpRequestListener() {

			@Override
			public void onError(int errorCode, String errorMsg, HttpTask task) {

				if (listener != null) {
					listener.onFailure(errorCode);
				}

			}

			@Override
			public void onResult(byte[] data, HttpTask task) {

				if (listener != null) {

					if (data.length == 0) {

						listener.onFailure(1001);

					} else {

						String response = new String(data);

						Logger.i("CloudStorage", response);

						try {

							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("token")) {
								if (!jsonObject.getString("token").equals(" ")) {
									listener.onSuceess(jsonObject
											.getString("token"));
								} else {
									listener.onFailure(1001);
								}
							} else {
								listener.onFailure(1001);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							listener.onFailure(1002);
						}

					}

				}

			}

		});
		Logger.w(
				"CloudStorage",
				"TOKENURL == "
						+ "http://storage.example:1208/v1/rest/getToken.do");
		request.postParams(
				"http://storage.example:1208/v1/rest/getToken.do",
				this.appId, params);

		return requestId;

	}

	/**
	 * Builds the form file named by the fileName parameter under uploadPath, optionally
	 * Speex-encodes it, then posts it as a multipart body to a URL built from params. An empty
	 * reply gives 1001, and any reply lacking Fid, FileName and Size gives 1002. The returned id
	 * is the same one passed to the listener.
	 */
	private long uploadFormFile(final Map<String, String> params,
			final HttpResponseListener listener) {

		Logger.d("CloudStorage", "params is : " + params.toString());

		if (null != speexEncoder) {
			speexEncoder = null;
		}
		speexEncoder = SpeexEncoder.getInstance();
		HttpRequest request = RequestFactory.createRequest(3, null);

		final long requestId = request.getRequestId();

		request.setListener(new HttpRequestListener() {

			@Override
			public void onError(int errorCode, String errorMsg, HttpTask task) {
				if (listener != null) {
					listener.onFailed(requestId, errorCode);
				}
			}

			@Override
			public void onResult(byte[] data, HttpTask task) {
				if (listener != null) {

					if (data.length == 0) {
						listener.onFailed(requestId, 1001);
						return;
					}

					String response = new String(data);
					Logger.i("CloudStorage", response);
					if (isSuccessResponse(response)) {
						ResponseParameters params = new ResponseParameters(
								response);
						listener.onSuccess(requestId, params);
					} else {
						Logger.i("CloudStorageonResult", "onResult...");
						listener.onFailed(requestId, 1002);
					}

				}

			}

		});

		// fileName is required: buildFormFile calls indexOf on it, so a missing key throws before
		// anything is sent.
		final FormFile formFile = buildFormFile(params.get("fileName"));

		// 大文件参数中没有 fmt，缺省时不做 speex 压缩
		if ("pcm".equals(params.get("fmt"))) {

			// Both the query parameter and the form file switch to spx, so the URL and getValue
			// agree on the encoded format.
			params.put("fmt", "spx");
			formFile.setFmt("spx");

			byte[] pcmData = formFile.getDefaultValue();

			int pcmDataLength = pcmData.length;

			Logger.d("CloudStorage", "original length is: " + pcmDataLength);

			byte[] spxData = null;

			try {
				// 按 2560 字节分块编码，最后一块标记结束
				if (pcmDataLength > 2560) {

					// Example: 6000 bytes give size 2 and left 880, so chunks 0 and 1 are encoded
					// with isEnd false and the 880-byte tail with isEnd true. For 5120 bytes left
					// is 0, so chunk 1 itself carries isEnd true.
					int size = pcmDataLength / 2560;
					int left = 0;
					if (size >= 1) {
						left = pcmDataLength - size * 2560;
					}

					Logger.d("CloudStorage", "size is: " + size + " ,left is: "
							+ left);

					boolean isEnd = false;

					for (int i = 0; i < size; i++) {

						if (i < size - 1) {
							isEnd = false;
						} else if (i == size - 1 && left == 0) {
							isEnd = true;
						}

						byte[] dataArray = FileUtils.copyRange(pcmData, i
								* 2560, 2560);
						byte[] temp = null;

						Logger.d("CloudStorage",
								"dataItem is: " + dataArray.length);

						temp = speexEncoder.encode(dataArray, 0,
								dataArray.length, isEnd).data;

						spxData = FileUtils.concatBytes(spxData, temp);

						if (i == size - 1 && left > 0) {
							dataArray = FileUtils.copyRange(pcmData, (i + 1)
									* 2560, left);

							temp = speexEncoder.encode(dataArray, 0,
									dataArray.length, true).data;

							spxData = FileUtils.concatBytes(spxData, temp);
						}

					}
				} else {

					// Input of 2560 bytes or less, including exactly 2560, is encoded in one call
					// marked as the end.
					spxData = speexEncoder.encode(pcmData, 0, pcmData.length, true).data;
				}
			} catch (Exception e) {
				// 编码失败时不上传，按失败回调
				if (listener != null) {
					listener.onFailed(requestId, 1002);
				}
				// Returns without posting, so the request was created but never sent.
				return requestId;
			}

			formFile.setSpeexData(spxData);

			// Example: rec.pcm becomes rec.pcm.spx, keeping the original suffix.
			formFile.setFileName(appendSpxSuffix(formFile.getFileName()));

			Logger.d("CloudStorage",
					"formFile.getFileName() is: " + formFile.getFileName());

		}

		params.put("appid", this.appId);
		if (!isTestUrl) {
			uploadUrl = "http://storage.example/rest/v1/file";
		}
		// read() builds the multipart body from formFile when the request asks for it, so the
		// encoded data must already be set at this point.
		request.postBody(HttpUtil.buildUrl(params, uploadUrl),
				new BodyProvider() {

					@Override
					public byte[] read() {

						return HttpUtil.buildMultiPartBody(formFile);
					}
				});

		return requestId;

	}

	/**
	 * Not synchronized itself; createCloudStorage holds the class lock. Later calls return the
	 * first instance and ignore the new context and appId.
	 */
	private static CloudStorage obtainInstance(Context context, String appId) {

		if (null == instance) {

			instance = new CloudStorage(context, appId);
		}

		return instance;
	}

	/**
	 * Takes the form field name from the text before the first dot (voice.v1.pcm gives voice) and
	 * points filePath at uploadPath/filename, where the file must already exist.
	 */
	private FormFile buildFormFile(String filename) {

		int mid = filename.indexOf(".");
		String name = filename;

		if (mid != -1) {
			name = filename.substring(0, mid);
		}

		String filePath = this.uploadPath + "/" + filename;

		Logger.d("CloudStorage", "getFile: file Path：" + filePath + " Name is: "
				+ filename);

		FormFile formFile = new FormFile();

		formFile.setFileName(filename);
		formFile.setName(name);
		formFile.setFilePath(filePath);

		return formFile;

	}

	/**
	 * Returns a new map, so the appid and fmt writes that follow never touch the caller's map.
	 * Keys absent from params are skipped rather than stored as null.
	 */
	private static Map<String, String> filterParams(Map<String, String> params,
			String[] keys) {

		Map<String, String> preParams = new HashMap<String, String>();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (params.containsKey(key)) {
				preParams.put(key, params.get(key));
			}
		}
		return preParams;
	}

	/**
	 * Sends chunkArray, encoded with the platform default charset, as the raw request body, so
	 * params must contain chunkArray or getBytes throws. Response handling matches uploadFormFile.
	 */
	private long sendMergeRequest(Map<String, String> params,
			final HttpResponseListener listener) {
		HttpRequest request = RequestFactory.createRequest(3, null);
		final long requestId = request.getRequestId();

		request.setListener(new HttpRequestListener() {

			@Override
			public void onError(int errorCode, String errorMsg, HttpTask task) {

				if (listener != null) {
					listener.onFailed(requestId, errorCode);
				}
			}

			@Override
			public void onResult(byte[] data, HttpTask task) {

				if (listener != null) {

					if (data.length == 0) {
						listener.onFailed(requestId, 1001);
						return;
					}

					String response = new String(data);

					if (isSuccessResponse(response)) {

						ResponseParameters params = new ResponseParameters(
								response);

						listener.onSuccess(requestId, params);

					} else {
						listener.onFailed(requestId, 1002);
					}

				}
			}

		});
		params.put("appid", this.appId);
		if (!isTestUrl) {
			uploadUrl = "http://storage.example/rest/v1/file";
		}
		request.postBytes(HttpUtil.buildUrl(params, uploadUrl),
				params.get("chunkArray").getBytes());

		return requestId;
	}

	private String appendSpxSuffix(String str) {
		return str + ".spx";
	}

	/**
	 * True only for a JSON object holding all of Fid, FileName and Size; non-JSON text returns
	 * false after printing the stack trace.
	 */
	private boolean isSuccessResponse(String response) {

		try {
			JSONObject jsonObject = new JSONObject(response);

			if (jsonObject.has("Fid") && jsonObject.has("FileName")
					&& jsonObject.has("Size")) {

				return true;
			}

			return false;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;

	}

	public static synchronized CloudStorage createCloudStorage(Context context,
			String appId) {

		return obtainInstance(context, appId);
	}

	public static CloudStorage getCloudStorage() {
		return instance;
	}

	public void destroy() {

		instance = null;
	}

	/**
	 * Creates a new manager and helper on each call, replacing the downloader that
	 * removeDownloadCallback uses. The observer is bound to the same URL string that is
	 * downloaded, so that string is the key to pass when removing it.
	 */
	public void download(Map<String, String> params, DownloadTaskCallBack cb) {

		if (params.size() == 0) {
			return;
		}
		DownloadManager manager = DownloadFactory.createManager(this.context);
		downloader = DownloadFactory.createHelper(this.context,
				manager);

		params = filterParams(params, DOWNLOAD_PARAM_KEYS);
		params.put("appid", this.appId);
		if (!isTestUrl) {
			uploadUrl = "http://storage.example/rest/v1/file";
		}
		String downloadUrl = HttpUtil.buildUrl(params,
				uploadUrl);
		downloader.bindObserver(downloadUrl, cb);
		Logger.d("CloudStorage", "download filepath is: " + this.getDownloadPath());

		downloader.download(3, "title", "desc", downloadUrl,
				this.getDownloadPath(), 262153);
	}

	/**
	 * Reports the external storage root; downloadPath keeps its own default until setDownloadPath
	 * changes it.
	 */
	public String getBaseDownloadPath() {

		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public String getDownloadPath() {
		return this.downloadPath;
	}

	/**
	 * Builds the same URL as download from the same filtered keys, but uses uploadUrl as currently
	 * set, without applying isTestUrl first.
	 */
	public String getDownloadUrl(Map<String, String> params) {

		params = filterParams(params, DOWNLOAD_PARAM_KEYS);
		params.put("appid", this.appId);
		return HttpUtil.buildUrl(params, uploadUrl);

	}

	/**
	 * Returns 0 without sending when params is empty; only X-Expiration is forwarded.
	 */
	public long getToken(Map<String, String> params,
			final TokenListener listener) {

		if (params.size() == 0) {
			return 0L;
		}

		return requestToken(filterParams(params, TOKEN_PARAM_KEYS), 3, listener);
	}

	public long mergeFile(Map<String, String> params,
			HttpResponseListener listener) {

		if (params.size() == 0) {
			return 0L;
		}

		return sendMergeRequest(filterParams(params, MERGE_PARAM_KEYS),
				listener);
	}

	/**
	 * downloader is assigned only in download, so this needs a prior download call.
	 */
	public void removeDownloadCallback(String downloadUrl) {

		this.downloader.unBindObserver(downloadUrl);

	}

	public void setDownloadPath(String downloadPath) {

		this.downloadPath = downloadPath;
	}

	public void setIsTestUrl(boolean isTestUrl) {
		this.isTestUrl = isTestUrl;
	}

	public void setUploadPath(String uploadPath) {

		this.uploadPath = uploadPath;

	}

	public long uploadBigFile(Map<String, String> params,
			HttpResponseListener listener) {

		if (params.size() == 0) {
			return 0L;
		}

		return uploadFormFile(filterParams(params, BIG_FILE_PARAM_KEYS),
				listener);
	}

	/**
	 * The only upload whose whitelist includes fmt, so only this path can trigger Speex encoding.
	 */
	public long uploadSmallFile(Map<String, String> params,
			HttpResponseListener listener) {

		if (params.size() == 0) {
			return 0L;
		}

		return uploadFormFile(filterParams(params, SMALL_FILE_PARAM_KEYS),
				listener);
	}

}
