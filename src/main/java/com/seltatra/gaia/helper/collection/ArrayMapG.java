package com.seltatra.gaia.helper.collection;

import androidx.collection.ArrayMap;

/** The engine's ArrayMap. */
public class ArrayMapG<K, V> extends ArrayMap<K, V> {
}
