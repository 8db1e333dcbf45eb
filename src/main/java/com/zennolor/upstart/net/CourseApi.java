/*
 * Fetches the whole course list with a single unpaged GET and parses the courses part of the reply
 * into a list of Course objects.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.zennolor.upstart.model.Course;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;

import java.util.List;

public class CourseApi extends AbstractApi {
    private static CourseApi apiInstance;

    protected CourseApi(Context context) {
        super(context);
    }

    /**
     * Returns the one shared instance and creates it on the first call with that call's Context.
     */
    public static CourseApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new CourseApi(context);
        }
        return apiInstance;
    }

    public List<Course> getCourse() throws ApiException {
        String response = ApiClient.getInstance(context).get("https://api.example/api/courses");
        return fromJsonList(response, "courses", new TypeToken<List<Course>>() {
        }.getType());
    }
}
