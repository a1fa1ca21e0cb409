/*
 * On Android 13 (API 33) and later, copies the app's stored locale tags into the platform's
 * per-app locale setting, and does so at most until a marker component is enabled. It reads the
 * current app locales either from the system locale service of a live AppDelegate or from
 * AppDelegate.storedLocales. It writes the stored tags only when that list is empty, then enables
 * the component so later runs skip the work. AppDelegate.localeSyncDone is set at the end on every
 * API level.
 */
package app.camera;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import locale.LocaleFeatureCheck;
import locale.LocaleListHolder;
import locale.LocaleListWrapper;
import util.NullChecks;

public final class LocaleSyncTask implements Runnable {
    public final Context context;

    public LocaleSyncTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // API 33 is the first level with the framework locale service; on older devices only the
        // done flag below is set.
        if (Build.VERSION.SDK_INT >= 33) {
            Context appContext = this.context;
            ComponentName componentName = new ComponentName(appContext, "androidx.appcompat.app.AppLocalesMetadataHolderService");
            // Runs only until the metadata service has been enabled once
            if (appContext.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                LocaleListHolder localeListHolder;
                if (LocaleFeatureCheck.isAvailable()) {
                    // The locale service of the first delegate that still has a context
                    Object localeManager = null;
                    Iterator iterator = AppDelegate.activeDelegates.iterator();
                    while (iterator.hasNext()) {
                        AppDelegate delegate = (AppDelegate) ((WeakReference) iterator.next()).get();
                        if (delegate == null) {
                            continue;
                        }
                        Context delegateContext = ((AppDelegateImpl) delegate).context;
                        if (delegateContext == null) {
                            continue;
                        }
                        localeManager = delegateContext.getSystemService("locale");
                        break;
                    }
                    if (localeManager != null) {
                        LocaleList localeList = LocaleManagerHelper.getApplicationLocales(localeManager);
                        localeListHolder = new LocaleListHolder(new LocaleListWrapper(localeList));
                    } else {
                        // With no live delegate that has a context there is no locale service to
                        // query, so DEFAULT is used for the emptiness check.
                        localeListHolder = LocaleListHolder.DEFAULT;
                    }
                } else {
                    localeListHolder = AppDelegate.storedLocales;
                    if (localeListHolder == null) {
                        localeListHolder = LocaleListHolder.DEFAULT;
                    }
                }
                // Stored tags are written only when the checked list is empty, so app locales
                // already present are left unchanged.
                if (localeListHolder.list.isEmpty()) {
                    String localeTags = NullChecks.loadLocaleTags(appContext);
                    Object systemService = appContext.getSystemService("locale");
                    if (systemService != null) {
                        LocaleManagerHelper.setApplicationLocales(systemService, LocaleStringHelper.forLanguageTags(localeTags));
                    }
                }
                // The arguments 1 and 1 are the enabled state and the DONT_KILL_APP flag; once
                // enabled, the check above sees 1 and the whole sync is skipped on later runs.
                appContext.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
            }
        }
        // Set on every path: below API 33, when the component was already enabled, and after a
        // sync.
        AppDelegate.localeSyncDone = true;
    }
}
