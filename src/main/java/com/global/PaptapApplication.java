package com.global;

import android.app.Application;
import android.content.Context;

import io.objectbox.BoxStore;

/**
 * The application class. Gives static access to the application context and to the one
 * ObjectBox store, which is built on first use.
 */
public class PaptapApplication extends Application {

    private static PaptapApplication instance;
    private static BoxStore boxStore;
    private static PaptapApplication storeOwner;
    /** Stores of former application instances, kept open: threads those instances started may still use them. */
    private static final java.util.List<BoxStore> formerStores = new java.util.ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static PaptapApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance != null ? instance.getApplicationContext() : null;
    }

    public static Context getContext() {
        return getAppContext();
    }

    /**
     * The ObjectBox store, built once per application from the generated model.
     */
    public static synchronized BoxStore getBoxStore() {
        if (boxStore == null || boxStore.isClosed() || storeOwner != instance) {
            if (boxStore != null && !boxStore.isClosed()) {
                // closing a store while another thread queries it crashes the process
                formerStores.add(boxStore);
            }
            boxStore = com.biz.dataManagement.MyObjectBox.builder().androidContext(instance).build();
            storeOwner = instance;
        }
        return boxStore;
    }

    public static BoxStore getDataStore() {
        return getBoxStore();
    }
}
