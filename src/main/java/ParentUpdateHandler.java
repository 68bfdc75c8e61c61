/*
 * Applies a CSV update that adds children to an existing parent node. The parent must already have
 * both a model record and a string-cache node, otherwise a ParseException is raised. Each child is
 * built into a content entry and a type-5 mail node, but it is only staged. The parent then gets
 * its new expiry and value and is stored in the model cache in every case. The staged children are
 * stored and linked under the parent only if the parent record is not expired afterwards, and that
 * path ends by saving the string cache and flushing the model cache.
 */
import java.util.Vector;

/**
 * Content item update for a parent item.
 */
public class ParentUpdateHandler implements ResultHandler {

    /**
     * Name of the updated parent node.
     */
    private String parentName;

    /**
     * Handles an update for a parent item (adds new children).
     *
     * @param tokenizer CSV input
     * @param parser parser that receives the parent's name as label
     */
    public final void handle(CsvTokenizer tokenizer, ProfileParser parser) throws ParseException {
        this.parentName = tokenizer.nextString();
        parser.setLabel(parentName);
        final RecordCache stringCache = CacheRegistry.getStringCache();
        final ExpiringRecord parentRecord = (ExpiringRecord) CacheRegistry.getModelCache().fetch(parentName);
        final MailNode parentNode = stringCache.get(parentName);
        // Both lookups must succeed; the record supplies the key for every child and the node
        // receives the new children.
        if (parentRecord == null || parentNode == null) {
            throw new ParseException("Invalid parent!");
        }
        int childCount = tokenizer.nextInt();
        Vector children = new Vector(childCount);
        Vector nodes = new Vector(childCount);
        // For each child the tokens come in this order: CSV data, item name, option count, then
        // that many options.
        for (int i = childCount; i > 0; i--) {
            String csvData = tokenizer.nextString();
            String itemName = tokenizer.nextString();
            MailNode child;
            ContentItem entry = new ContentItem(csvData);
            entry.setRef(itemName, -1);
            // Every child takes the parent record's value as its key, read before the parent gets
            // its new value.
            entry.setKey(parentRecord.getValue());
            child = new MailNode(entry.getName());
            child.setType((short) 5);
            int optionCount = tokenizer.nextIntOrFail("Invalid option count!");

            RequestHandler reader = Readers.getOptionReader();
            if (optionCount > 0) {
                // Options are read only when the count is positive; a zero count leaves the entry
                // without children.
                StoreItem[] array = (StoreItem[]) reader.invoke(tokenizer, optionCount, new Boolean(true));
                entry.setChildren(array);
            }
            children.addElement(entry);
            nodes.addElement(child);
        }
        String expirySpec = tokenizer.nextString();
        parentRecord.setExpiry(TextUtil.parseDate(expirySpec));
        parentRecord.setValue(Readers.readValue(tokenizer));
        // The updated parent record is stored even when it turns out expired and its children are
        // discarded.
        CacheRegistry.getModelCache().addFile(parentRecord.getName(), parentRecord);
        if (!parentRecord.isExpired()) {
            for (int i = 0; i < childCount; i++) {
                BaseItem entry = (BaseItem) children.elementAt(i);
                MailNode child = (MailNode) nodes.elementAt(i);
                // Old cached copies of the child are dropped before the new entry is added, so no
                // stale version stays behind.
                stringCache.remove(entry.getName());
                CacheRegistry.getModelCache().evict(entry.getName());
                CacheRegistry.getModelCache().addFile(entry.getName(), entry);
                parentNode.addChild(child);
            }
            stringCache.update(parentNode);
            stringCache.save();
            CacheRegistry.getModelCache().flushAll();
        }
    }
}
