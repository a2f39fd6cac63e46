/*
 * Holds filters of a generic type F and answers an intent with results of type R. queryIntent
 * copies the filters into a typed array, sorts it by priority and matches each against the intent.
 * Subclasses supply the array factory, the IntentFilter inside each F and the package test, and
 * may veto or convert each hit through allowFilterResult and newResult. No locking is done here.
 */
package com.seltatra.gaia.server.pm;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Filters and the ones an intent matches, highest priority first; a plain scan of the filters. */
public abstract class IntentResolverG<F, R> {

    private static final String TAG = "IntentResolverG";

    private final ArrayList<F> filters = new ArrayList<>();

    public void addFilter(F f) {
        filters.add(f);
    }

    public void removeFilter(F f) {
        filters.remove(f);
    }

    public List<R> queryIntent(Intent intent, String resolvedType, boolean defaultOnly, int userId) {
        // Sorting a copy leaves the insertion order of filters intact; newArray gives toArray a
        // correctly typed array.
        F[] candidates = filters.toArray(newArray(filters.size()));
        Arrays.sort(candidates, (a, b) -> getIntentFilter(b).getPriority() - getIntentFilter(a).getPriority());
        String pkg = intent.getPackage();
        List<R> dest = new ArrayList<>();
        for (F f : candidates) {
            if (pkg != null && !isPackageForFilter(pkg, f)) {
                continue;
            }
            IntentFilter filter = getIntentFilter(f);
            int match = filter.match(intent.getAction(), resolvedType, intent.getScheme(), intent.getData(), intent.getCategories(), TAG);
            // defaultOnly drops filters without CATEGORY_DEFAULT, and allowFilterResult is shown
            // the results gathered so far so a subclass can judge f against earlier hits.
            if (match < 0 || (defaultOnly && !filter.hasCategory(Intent.CATEGORY_DEFAULT)) || !allowFilterResult(f, dest)) {
                continue;
            }
            R r = newResult(f, match, userId);
            // A null from newResult drops that hit without ending the scan.
            if (r != null) {
                dest.add(r);
            }
        }
        return dest;
    }

    /** Whether f may add a result to those so far (dest). */
    protected boolean allowFilterResult(F f, List<R> dest) {
        return true;
    }

    protected abstract boolean isPackageForFilter(String packageName, F filter);

    protected abstract F[] newArray(int size);

    @SuppressWarnings("unchecked")
    protected R newResult(F filter, int match, int userId) {
        // The default hands back the filter itself as the result, which fits only when an F is
        // also an R; otherwise a subclass overrides it.
        return (R) filter;
    }

    protected abstract IntentFilter getIntentFilter(F filter);
}
