package com.a1.searchbyimage.searchbypicture.searchbyphoto;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
