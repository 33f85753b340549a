package com.samsung.sprc.fileselector;

/*
 * Stand-in for the file-selector library (com.samsung.sprc.fileselector), which can't be had.
 * What a FileSelector is opened for: the name chosen is a file to write or a file to read.
 */
public enum FileOperation {
    SAVE, LOAD
}
