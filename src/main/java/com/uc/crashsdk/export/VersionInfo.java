package com.uc.crashsdk.export;

/**
 * The version of the app part that reports crashes, written into the extra part of each log.
 */
public class VersionInfo {
    public String mVersion;
    public String mSubVersion;
    public String mBuildSeq;
}
