import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Represents services management.
 */

public final class ItemRegistry {

    /**
     * Maps product id to StoreItem, filled from the bundled service files.
     */
    private static Hashtable services;

    static {
        services = new Hashtable();
    }

    /**
     * Returns startup service by its id.
     * 
     * @param id
     *            Service id.
     * @return Service data which corresponds to specified service id or
     *         <code>null</code> if no such service was found.
     */
    public static StoreItem getService(String id) {
        // Loads on the first lookup only. If both lists yield no services, every lookup tries
        // again. Start services load first, so a later file with the same product id replaces the
        // entry.
        if (services == null || services.isEmpty()) {
            InputStream ins = ItemRegistry.class.getResourceAsStream(
                    "/resource/servicesStart/fileListStart.fl");
            DataInputStream dis = new DataInputStream(ins);
            InputStream servicesIn = ItemRegistry.class.getResourceAsStream(
                    "/resource/services/fileList.fl");
            DataInputStream servicesData = new DataInputStream(servicesIn);
            registerServices("/resource/servicesStart/", dis);
            registerServices("/resource/services/", servicesData);
            StreamCloser.closeQuietly(ins);
            StreamCloser.closeQuietly(servicesIn);
        }
        return (StoreItem) services.get(id);
    }

    /**
     * Initializes mail folders: loads predefined start services and the
     * service index, then persists the root and inbox folders.
     */
    public static void initFolders() {
        // Root and inbox are fetched here and written back only after both loads have run.
        RecordCache stringCache = CacheRegistry.getStringCache();

        // get the required mail nodes
        MailNode rootNode = stringCache.get("root");
        MailNode inboxNode = stringCache.get("inbox");

        // load the pre-installed startup services metadata
        loadStartServices();

        // load the services index (metadata only)
        loadServiceIndex();

        // persists mail folders to the updated state
        stringCache.update(rootNode);
        stringCache.update(inboxNode);
    }

    /**
     * Loads predefined default start services into service store.
     */
    private static void loadStartServices() {
        // List format: an int count of service file names, then an int count of folder resource
        // names loaded under the root node. An IOException stops reading but keeps entries already
        // loaded.
        InputStream ins = ItemRegistry.class.getResourceAsStream(
                "/resource/servicesStart/fileListStart.fl");
        DataInputStream dis = new DataInputStream(ins);
        int fileCount;
        int folderCount;
        try {
            // reads service files from mobile resources
            fileCount = dis.readInt();
            for (int i = 0; i < fileCount; i++) {
                String fileName = dis.readUTF();
                String serviceFilePath = "/resource/servicesStart/" + fileName;
                loadServiceFile(serviceFilePath);
            }

            folderCount = dis.readInt();
            for (int i = 0; i < folderCount; i++) {
                String fileName = dis.readUTF();
                String startServicePath = "/resource/servicesStart/" + fileName;
                ResourceLoader.loadFromResource(
                        startServicePath,
                        CacheRegistry.getStringCache().get("root"));
            }
        } catch (IOException e) {
            // ignore
            e.printStackTrace();
        }
        StreamCloser.closeQuietly(ins);
    }

    /**
     * Loads service metadata.
     */
    private static void loadServiceIndex() {
        FileCache modelCache = CacheRegistry.getModelCache();

        InputStream ins = ItemRegistry.class.getResourceAsStream(
                "/resource/services/fileList.fl");
        DataInputStream dis = new DataInputStream(ins);
        int fileCount;
        int folderCount;
        // Index format: an int count of names that are read and discarded, then an int count of
        // full and relative path pairs.
        try {
            // skips the listed service file names
            folderCount = dis.readInt();
            for (int i = 0; i < folderCount; i++) {
                String folderPath = dis.readUTF();
            }
            // registers file name pairs in the model cache
            fileCount = dis.readInt();
            for (int i = 0; i < fileCount; i++) {
                String fullPath = dis.readUTF();
                String relPath = dis.readUTF();
                modelCache.putFileName(fullPath, relPath);
            }
        } catch (IOException e) {
            // ignore
            e.printStackTrace();
        }
        StreamCloser.closeQuietly(ins);
    }

    /**
     * Registers service files listed in the given file list stream.
     * 
     * @param path
     *            Folder path prepended to each listed file name.
     * @param dis
     *            File list stream.
     */
    private static void registerServices(String path, DataInputStream dis) {
        String fileName;
        String serviceFilePath;
        int servicesCount;
        try {
            // Any exception ends registration silently. Services read before it stay registered.
            servicesCount = dis.readInt();
            for (int i = 0; i < servicesCount; i++) {
                fileName = dis.readUTF();
                serviceFilePath = path + fileName;
                loadServiceFile(serviceFilePath);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Registers services stored in provided service file (a serialized item
     * count followed by the service records).
     * 
     * @param path
     *            Service file path.
     */
    private static void loadServiceFile(String path) {
        InputStream ins = ItemRegistry.class.getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(ins);
        try {
            // A failure partway keeps the items already put in the map.
            Integer totalSize = (Integer) Serializer.readObject(dis);
            for (int i = 0; i < totalSize.intValue(); i++) {
                StoreItem storeItem = new StoreItem();
                storeItem.readLegacy(dis);
                services.put(storeItem.getProductId(), storeItem);
            }
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        }
        StreamCloser.closeQuietly(ins);
    }
}
