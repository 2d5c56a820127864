package com.example.usbtest;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
