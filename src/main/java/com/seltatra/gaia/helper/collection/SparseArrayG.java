package com.seltatra.gaia.helper.collection;

import android.util.SparseArray;

/** The engine's SparseArray. */
public class SparseArrayG<E> extends SparseArray<E> {
}
