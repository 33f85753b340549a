package com.samsung.sprc.fileselector;

/*
 * Stand-in for the file-selector library (com.samsung.sprc.fileselector), which can't be had.
 * Receives the full path of the file chosen in a FileSelector once its checks have passed.
 */
public interface OnHandleFileListener {
    void handleFile(String filePath);
}
