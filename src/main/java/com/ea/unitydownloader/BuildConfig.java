package com.ea.unitydownloader;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
