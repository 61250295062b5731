/*
 * Runs the androidx.startup Initializer classes listed in a metadata Bundle, each at most once and
 * with dependencies before dependents. A single shared instance is created lazily, using
 * double-checked locking on the volatile field. discoverInitializers picks the keys whose value
 * matches the androidx_startup string resource and hands each class to doInitialize, which caches
 * the results.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.elrario.akxlwhxn.a80057ahmh.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class AppInitializer {
    public static volatile AppInitializer instance;
    public static final Object lock = new Object();
    /**
     * Initializer classes found in metadata, kept for the lifetime of the instance.
     */
    public final HashSet discovered = new HashSet();
    /**
     * Maps each initializer class to the object its create call returned, so later requests reuse
     * that object.
     */
    public final HashMap initialized = new HashMap();
    public final Context appContext;

    public AppInitializer(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // activity.
        this.appContext = context.getApplicationContext();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverInitializers(Bundle metadata) {
        try {
            String provider = this.appContext.getString(R.string.androidx_startup);
            if (metadata != null) {
                HashSet initializing = new HashSet();
                Iterator<String> iterator = metadata.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Only keys whose value equals the resource string are treated as class names;
                    // other entries are ignored. A named class that cannot be loaded aborts
                    // startup with StartupException.
                    if (provider.equals(metadata.getString(key, null))) {
                        Class component = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(component)) {
                            this.discovered.add(component);
                        }
                    }
                }
                Iterator it = this.discovered.iterator();
                while (it.hasNext()) {
                    doInitialize((Class) it.next(), initializing);
                }
            }
        } catch (ClassNotFoundException throwable) {
            throw new StartupException(throwable);
        }
    }

    public final Object doInitialize(Class component, HashSet initializing) {
        try {
            if (androidx.tracing.Trace.isEnabled()) {
                Trace.beginSection(component.getSimpleName());
            }
            // initializing holds the classes on the current dependency chain, so seeing one again
            // means a cycle. For example, if A depends on B and B on A, initializing A adds A and
            // recurses into B, and B's recursion into A throws here. The enclosing catch blocks
            // then wrap this in StartupException.
            if (initializing.contains(component)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
            }
            Object result;
            if (!this.initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    Initializer initializeCallback = (Initializer) component.getDeclaredConstructor().newInstance();
                    // Dependencies are created first, depth-first, so create can rely on them;
                    // dependencies already cached are skipped.
                    for (Object dependency : initializeCallback.dependencies()) {
                        if (!this.initialized.containsKey(dependency)) {
                            doInitialize((Class) dependency, initializing);
                        }
                    }
                    result = initializeCallback.create(this.appContext);
                    initializing.remove(component);
                    // Caching the result after create means a later call for the same class
                    // returns this object without constructing the initializer again.
                    this.initialized.put(component, result);
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            } else {
                result = this.initialized.get(component);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
