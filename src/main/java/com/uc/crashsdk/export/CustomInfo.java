package com.uc.crashsdk.export;

/**
 * Names the crash SDK gives its files: the prefix of each log file, and the crash-log folder
 * under the app's files dir.
 */
public class CustomInfo {
    public String mLogPrefix;
    public String mLogDirName;
}
