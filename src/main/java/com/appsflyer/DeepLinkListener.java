/*
 * Receives deep-link attribution results. On success the incoming entries are merged into the
 * shared attribution map, which is saved as a JSON string under the key "deeplinkAttribution" and
 * then passed to AppsFlyerLib. On failure the current map is saved and the message goes to
 * AppsFlyerLib.ॱˊ. The context is held weakly, so saving is skipped once it has been collected.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class DeepLinkListener implements t.c {
    private AppsFlyerLib appsFlyerLib;
    private Map<String, String> attributionMap;
    private WeakReference<Context> contextRef;

    DeepLinkListener(AppsFlyerLib appsFlyerLib, Map<String, String> map, WeakReference<Context> weakReference) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionMap = map;
        this.contextRef = weakReference;
    }

    /**
     * An incoming key replaces an existing value of the same name; the merged map is saved before
     * it is passed on, so the stored copy already holds the new entries.
     */
    public final void ˊ(Map<String, String> map) {
        for (String str : map.keySet()) {
            this.attributionMap.put(str, map.get(str));
        }
        saveAttribution(this.attributionMap);
        AppsFlyerLib.access$3000(this.attributionMap);
    }

    public final void ˏ(String str) {
        // When AppsFlyerLib.ॱˊ is null nothing happens, not even the save.
        if (AppsFlyerLib.ॱˊ != null) {
            saveAttribution(this.attributionMap);
            AppsFlyerLib.ॱˊ.onAttributionFailure(str);
        }
    }

    private void saveAttribution(Map<String, String> map) {
        if (this.contextRef.get() != null) {
            AppsFlyerLib.access$2900(this.contextRef.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
