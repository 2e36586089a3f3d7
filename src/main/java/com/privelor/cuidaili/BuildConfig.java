package com.privelor.cuidaili;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
