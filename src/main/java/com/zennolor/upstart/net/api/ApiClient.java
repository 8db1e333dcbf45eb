/*
 * Sends blocking HTTP GET and POST calls through one shared OkHttpClient, attaching the stored
 * token when the session is valid, and returns the response body or throws ApiException. Each
 * public method tags its request with a random number. Tags 0–99 mark normal requests, whose JSON
 * body must carry resultCode OK, and tags 100–199 mark base requests, whose body is returned
 * unchecked. doHttpRequest maps HTTP failures, UNLOGIN and non-OK codes, malformed JSON and I/O
 * errors to ApiException codes. It uses messages loaded from string resources by the first
 * getInstance call.
 */
package com.zennolor.upstart.net.api;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zennolor.upstart.R;
import com.zennolor.upstart.model.TokenKeeper;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();

    private static final String JSON_ERROR_CODE = "resultCode";
    private static final String JSON_ERROR_MESSAGE = "resultMsg";

    private static final String RETURN_CODE_SUCCESS = "OK";
    private static final String RETURN_CODE_UNLOGIN = "UNLOGIN";

    private static final String HEADER_TOKEN = "Token";

    /**
     * One client serves every request, with 20-second connect, write and read timeouts.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * The tag carries the normal/base flag plus a number that pairs up the log lines of one
     * request. It is not unique.
     */
    private static Random randomTag = new Random();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * These are static but filled by the constructor, so they stay null until the first
     * getInstance call.
     */
    private static SparseArray<String> INTERNAL_ERROR_MESSAGE;
    private static String UNKNOWN_ERROR_MESSAGE;

    private static ApiClient apiClient;

    protected Context context;

    private ApiClient(Context context) {
        this.context = context;

        this.initErrorMessage();
    }

    /**
     * Later calls return the existing client and ignore their context argument.
     */
    public static ApiClient getInstance(Context context) {
        if (apiClient == null) {
            apiClient = new ApiClient(context);
        }

        return apiClient;
    }

    private void initErrorMessage() {
        Resources res = context.getResources();
        INTERNAL_ERROR_MESSAGE = new SparseArray<>();
        INTERNAL_ERROR_MESSAGE.append(400, res.getString(R.string.error_message_400));
        INTERNAL_ERROR_MESSAGE.append(403, res.getString(R.string.error_message_403));
        // SparseArray.append with an existing key replaces its value, so code 403 maps to the
        // error_need_token text rather than error_message_403.
        INTERNAL_ERROR_MESSAGE.append(403, res.getString(R.string.error_need_token));
        INTERNAL_ERROR_MESSAGE.append(404, res.getString(R.string.error_message_404));
        INTERNAL_ERROR_MESSAGE.append(500, res.getString(R.string.error_message_500));
        INTERNAL_ERROR_MESSAGE.append(20001, res.getString(R.string.error_message_20001));
        INTERNAL_ERROR_MESSAGE.append(20002, res.getString(R.string.error_message_20002));
        INTERNAL_ERROR_MESSAGE.append(99999, res.getString(R.string.error_message_99999));


        UNKNOWN_ERROR_MESSAGE = res.getString(R.string.error_message_unknown);
    }

    public String get(String url) throws ApiException {
        return get(url, createRequestTag());
    }

    public String getBase(String url) throws ApiException {
        return get(url, createBaseRequestTag());
    }

    private String get(String url, int requestTag) throws ApiException {
        Request request = newBuilderWithToken()
                .url(url)
                .tag(requestTag)
                .build();

        Log.d(TAG, "————————————————————————————————————————");

        return doHttpRequest(request);
    }


    public String post(String url) throws ApiException {
        // An empty string posts an empty JSON-typed body rather than a request with no body.
        return post(url, "", createRequestTag());
    }

    public String post(String url, String json) throws ApiException {
        return post(url, json, createRequestTag());
    }

    public String postBase(String url) throws ApiException {
        return post(url, "", createBaseRequestTag());
    }

    public String postBase(String url, String json) throws ApiException {
        return post(url, json, createBaseRequestTag());
    }

    private String post(String url, String json, int requestTag) throws ApiException {
        RequestBody body = RequestBody.create(JSON, json);

        Request request = newBuilderWithToken()
                .url(url)
                .tag(requestTag)
                .post(body)
                .build();


        Log.d(TAG, "————————————————————————————————————————");
        Log.d(TAG, request.tag() + " post params: " + json);

        return doHttpRequest(request);
    }

    protected Request.Builder newBuilderWithToken() {
        TokenKeeper tokenKeeper = TokenKeeper.read(context);

        // The Token header is added only when the stored session is valid; otherwise the request
        // goes out without it.
        return tokenKeeper.isSessionValid()
                ? new Request.Builder()
                        .addHeader(HEADER_TOKEN, tokenKeeper.token)
                : new Request.Builder();
    }

    private int createRequestTag() {
        return randomTag.nextInt(100);
    }

    // Tags of 100 and above mark requests whose body is not checked for a result code
    private int createBaseRequestTag() {
        // nextInt(100) gives 0–99, so base tags span 100–199 and never overlap normal ones.
        return randomTag.nextInt(100) + 100;
    }

    private String doHttpRequest(Request request) throws ApiException {
        try {
            // Every request built in this class gets an Integer tag, so the unboxing cast holds.
            int requestTag = (int) request.tag();

            Log.d(TAG, requestTag + " request url: " + request.url().toString());
            // Only whether a token was sent is logged, never its value.
            Log.d(TAG, requestTag + " request token: "
                    + (request.headers().get(HEADER_TOKEN) != null ? "***" : null));

            // execute() blocks the calling thread until the response arrives, so calls must run
            // off the Android main thread.
            Response response = client.newCall(request).execute();

            // string() reads the whole body and closes it, so it can be read only once and is kept
            // in the local variable.
            String body = response.body().string();
            Log.d(TAG, requestTag + " response code: " + response.code());
            Log.d(TAG, requestTag + " response body: " + (TextUtils.isEmpty(body) ? "body is empty!" : body));

            // isSuccessful covers status 200–299. Example: a 502 with an empty body becomes
            // ApiException(500) with the 500 text, while a 404 with an HTML body keeps code 404
            // but gets the unknown-error message.
            if (!response.isSuccessful()) {
                if (TextUtils.isEmpty(body)) {
                    throw new ApiException(500, INTERNAL_ERROR_MESSAGE.get(500));
                }

                throw new ApiException(response.code(), UNKNOWN_ERROR_MESSAGE);
            }
            // This applies to normal requests only: the body must parse as a JSON object, or the
            // JSONException becomes code 20001.
            if (requestTag < 100) {

                JSONObject jsonObject = new JSONObject(body);
                String resultCode = jsonObject.optString(JSON_ERROR_CODE);
                // Example: {"resultCode":"UNLOGIN"} with no resultMsg throws 403 carrying the
                // token resource text.
                if (RETURN_CODE_UNLOGIN.equals(resultCode)) {
                    String message = jsonObject.optString(JSON_ERROR_MESSAGE);
                    if (TextUtils.isEmpty(message)) {
                        message = INTERNAL_ERROR_MESSAGE.get(403);
                    }

                    throw new ApiException(403, message);
                }

                // Example: {"resultCode":"FAIL","resultMsg":"x"} throws 400 with message x. A body
                // lacking resultCode reads as an empty string and so also throws 400.
                if (!RETURN_CODE_SUCCESS.equals(resultCode)) {
                    String message = jsonObject.optString(JSON_ERROR_MESSAGE);
                    if (TextUtils.isEmpty(message)) {
                        message = UNKNOWN_ERROR_MESSAGE;
                    }

                    throw new ApiException(400, message);
                }
            }

            return body;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException(20001, INTERNAL_ERROR_MESSAGE.get(20001));
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(99999, INTERNAL_ERROR_MESSAGE.get(99999));
        }
    }
}
