/*
 * Holds one activity item as public fields: its text content, cover image and url.
 */
package com.zennolor.upstart.model;

public class Activity {
    public String content;
    public String coverImage;
    public String url;
}
