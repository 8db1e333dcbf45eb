/*
 * Holds one status post as public fields: id, text content and like count.
 */
package com.zennolor.upstart.model;

public class Status {
    public long statusId;
    public String content;
    public int likeCount;
}
