/*
 * Base for API wrappers that turn JSON response strings into model objects, using one Gson and one
 * JsonParser per instance. Each fromJson and fromJsonList overload either maps the whole response
 * or, given a non-empty key, first pulls that member out of the top-level object through
 * getJsonElement. The shorter overloads pass an empty key, which selects the whole-body path.
 */
package com.zennolor.upstart.net.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;

public class AbstractApi {
    protected Context context;
    protected Gson gson;
    protected JsonParser parser;

    protected AbstractApi(Context context) {
        this.context = context;
        gson = new Gson();
        parser = new JsonParser();
    }

    protected JsonElement getJsonElement(String response, String key) {
        // The cast requires the response's top level to be a JSON object, so an array or primitive
        // throws ClassCastException. A missing key yields null, which Gson then maps to a null
        // result.
        JsonObject jsonObject = (JsonObject) parser.parse(response);
        return  jsonObject.get(key);
    }

    protected <T> T  fromJson(String response, Class<T> classOfT) throws ApiException {
        return fromJson(response, "", classOfT);
    }

    protected <T> T  fromJson(String response, String key, Class<T> classOfT) throws ApiException {
        // Example: with key "data", the response {"data":{...}} has only its data member mapped
        // into classOfT. Gson parse failures surface as unchecked exceptions, not as ApiException.
        return TextUtils.isEmpty(key)
                ? gson.fromJson(response, classOfT)
                : gson.fromJson(getJsonElement(response, key), classOfT);
    }


    protected <T> List<T>  fromJsonList(String response, Type typeOfT) throws ApiException {
        return fromJsonList(response, "", typeOfT);
    }

    protected <T> List<T>  fromJsonList(String response, String key, Type typeOfT) throws ApiException {
        // The unchecked cast trusts typeOfT to describe a list, and element types are not verified
        // at runtime.
        return TextUtils.isEmpty(key)
                ? (List<T>) gson.fromJson(response, typeOfT)
                : (List<T>) gson.fromJson(getJsonElement(response, key), typeOfT);
    }
}
