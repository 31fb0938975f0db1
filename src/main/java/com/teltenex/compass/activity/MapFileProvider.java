package com.teltenex.compass.activity;

import android.support.v4.content.FileProvider;

/**
 * MapActivity's screenshots are shared under an authority of their own (package name +
 * ".provider"); the support FileProvider serves one authority a provider, so it gets this one.
 */
public class MapFileProvider extends FileProvider {
}
