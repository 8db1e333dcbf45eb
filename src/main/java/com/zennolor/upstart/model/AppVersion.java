/*
 * Holds one app version as public fields: code, label, change log, url and force flag.
 */
package com.zennolor.upstart.model;

public class AppVersion {
    public int versionCode;
    public String versionLabel;
    public String changeLog;
    public String url;
    public boolean isForce;
}
