import java.util.Enumeration;

/**
 * Registry of all application caches, which are exposed for direct access to saving/clearing.
 */
public final class CacheRegistry {

    /**
     * Images.
     */
    private static BoundedCache graphicsCache = new PersistentCache(20, "gra_");
    /**
     * Models.
     */
    private static FileCache modelCache = new FileCache(30, "md_");
    /**
     * Subscriptions.
     */
    private static BoundedCache subscriptionCache = new PersistentCache(20, "sub_");
    /**
     * Services.
     */
    private static NestedCache serviceCache = new NestedCache(20, "ser_");
    /**
     * Text.
     */
    private static RecordCache stringCache = new RecordCache(true, "str_");
    /**
     * Advertisements.
     */
    private static BoundedCache adCache = new PersistentCache(20, "adv_");

    /**
     * @return Handler for all loaded models.
     */
    public static FileCache getModelCache() {
        return modelCache;
    }

    /**
     * @return Handler for all in-memory string data.
     */
    public static RecordCache getStringCache() {
        return stringCache;
    }

    /**
     * @return Handler for all on-disk service data.
     */
    public static NestedCache getServiceCache() {
        return serviceCache;
    }

    /**
     * @return Handler for all on-disk images.
     */
    public static BoundedCache getGraphicsCache() {
        return graphicsCache;
    }

    /**
     * @return Handler for all on-disk ads.
     */
    public static BoundedCache getAdCache() {
        return adCache;
    }

    /**
     * Saves all loaded caches to disk storage.
     */
    public static void saveAll() {
        // The string cache is saved first, then each cache is flushed, then the other stores are
        // saved.
        CacheRegistry.stringCache.save();
        CacheRegistry.modelCache.flushAll();
        // The subscription cache has no getter, so only this method and releaseMemory reach it.
        CacheRegistry.subscriptionCache.flushAll();
        CacheRegistry.serviceCache.flushAll();
        CacheRegistry.adCache.flushAll();
        CacheRegistry.graphicsCache.flushAll();
        PurchaseItem.save();
        Configuration.saveCache();
        Unsubscription.saveInstances();
        Settings.save();
    }

    /**
     * Tries to flush memory cache to disk storage.
     */
    public static void releaseMemory() {
        // Item and canvas caches are cleared before the first gc, and the canvas cache only when
        // remote access is enabled.
        BaseItem.clearCache();
        if (AlertFactory.isRemoteEnabled()) {
            AlertCanvas.clearCache();
        }
        System.gc();
        stringCache.prune();
        modelCache.reset();
        subscriptionCache.reset();
        serviceCache.reset();
        adCache.reset();
        graphicsCache.reset();
        // A second gc reclaims what the cache resets just released.
        System.gc();
    }

    /**
     * Deletes every record store.
     */
    public static void deleteAllStores() {
        // Deletes every name that listStores() returns.
        Enumeration stores = Storage.getInstance().listStores().elements();
        while (stores.hasMoreElements()) {
            String store = (String) stores.nextElement();
            Storage.getInstance().deleteStore(store);
        }
    }

    private CacheRegistry() {
    }
}
