/*
 * Resolves resource names to ids in one package's Resources via getIdentifier, then fetches a
 * string, inflates a layout without a parent, or finds a view.
 */
package com.seltatra.gaia.client.stub;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

/** Looks up resources of one package by name. */
public class ResourceHelper {

    private final Resources resources;
    private final String pkg;

    public ResourceHelper(Resources resources, String pkg) {
        this.resources = resources;
        this.pkg = pkg;
    }

    public String getString(String name) {
        // An unknown name gives id 0, for which getString throws Resources.NotFoundException.
        return resources.getString(resources.getIdentifier(name, "string", pkg));
    }

    public View inflate(Context context, String name) {
        return LayoutInflater.from(context).inflate(resources.getIdentifier(name, "layout", pkg), null);
    }

    public View findView(View view, String name) {
        return view.findViewById(resources.getIdentifier(name, "id", pkg));
    }
}
