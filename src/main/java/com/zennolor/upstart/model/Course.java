/*
 * Holds one course as public fields: label, period, state, cover image and url.
 */
package com.zennolor.upstart.model;

public class Course {
    public String label;
    public int period;
    /**
     * "Waiting", "Started" or "Ended".
     */
    public String courseState;
    public String coverImage;
    public String url;
}
