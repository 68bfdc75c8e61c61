import java.util.Vector;

/**
 * Reads a {@link Node} object instance and its related objects from a
 * stream of tokens.
 *
 */
public final class ElementReader {

    /**
     * Strings key used as the message of every ParseException thrown by this reader.
     */
    private static final int READ_PARSE_ERROR = 135;

    private final TokenStream reader;
    private Node node;
    private final String path;
    private String context;
    /**
     * Set by resolve when any text holds a link. load then rewrites the stored resource once,
     * after all tokens are read.
     */
    private boolean dirty = false;

    /**
     * Constructs a new reader instance.
     *
     * @param path resource path.
     * @param context resource context.
     * @param reader token input stream.
     */
    public ElementReader(String path, String context, TokenStream reader) {
        this.path = path;
        this.context = context;
        this.reader = reader;
    }

    /**
     * Loads a node and its elements from the tokens.
     */
    public final void load() throws ParseException {

        // 
        // Read type id
        //
        reader.next();

        // 
        // Read type
        //
        switch ((short) (int) reader.value) {
        // Each reader.next() consumes exactly one token, so the fields below must be read in
        // exactly this order. Skipping or reordering one shifts every later field.
        case 1:
            bl urlNode = new bl(path, context);
            this.node = urlNode;

            // 
            // Read command
            //
            reader.next();
            short command = (short) reader.value;
            urlNode.setKind(command);

            // 
            // Read parameter type
            //
            reader.next();
            int type = (int) reader.value;

            // 
            // Read parameter value
            //
            reader.next();
            // The value token is already consumed here, so an unknown parameter type throws after
            // reading it.
            if (type == 2) {

                // 
                // Read value as a string
                //
                String text = resolve(reader.text);
                urlNode.setText(text);
            } else if (type == 1) {

                // 
                // Read value as an int
                //
                int number = (int) reader.value;
                urlNode.setNumber(number);
            } else {
                throw new ParseException(Strings.get(READ_PARSE_ERROR));
            }
            break;

        // Form node: title, item count, then for each item its label and item type, followed by
        // the fields of that type.
        case 2:
            fd formNode = new fd(path, context);
            this.node = formNode;

            // 
            // Read node title
            //
            reader.next();
            formNode.setTitle(reader.text);

            // 
            // Read number of form items
            //
            reader.next();
            // The loop counts down from this value. Zero or a negative count reads no items.
            int itemCount = (int) reader.value;

            // 
            // Read form itself
            //
            for (int itemIndex = itemCount; itemIndex > 0; itemIndex--) {

                // 
                // Read label
                //
                reader.next();
                String label = reader.text;

                // 
                // Read item type
                //
                reader.next();
                short itemType = (short) reader.value;

                FormItem item;
                switch (itemType) {
                case 1:
                    // 
                    // Read text item
                    //
                    item = new cu(label, node);

                    // 
                    // Read parameter type
                    //
                    reader.next();
                    int parameterType = (int) reader.value;

                    // 
                    // Read parameter value based on type
                    //
                    if (parameterType == 2) {
                        // Unlike the URL node, the value token is read only once its type is
                        // known. An unknown type throws without consuming it.
                        reader.next();
                        String value = resolve(reader.text);
                        ((cu) item).setValue(value);
                    } else if (parameterType == 1) {
                        reader.next();
                        int value = (int) reader.value;
                        ((cu) item).setStyle(value);
                    } else {
                        throw new ParseException(Strings.get(READ_PARSE_ERROR));
                    }
                    break;

                // A choice item always reads exactly one option between its label and its selected
                // index.
                case 4:
                    // 
                    // Read choice item
                    //
                    item = new ba(label, node);

                    // 
                    // Read and set label
                    //
                    reader.next();
                    ((ba) item).setLabel(reader.text);

                    // 
                    // Read and set options
                    //
                    reader.next();
                    ((ba) item).addOption(reader.text);

                    // 
                    // Read and set selected index
                    //
                    reader.next();
                    ((ba) item).setSelectedIndex((int) reader.value);
                    break;

                case 3:
                    // 
                    // Read image item
                    //
                    item = new fj(label, node);

                    // 
                    // Read image source URL
                    //
                    reader.next();
                    ((fj) item).setSource(reader.text);
                    break;

                case 5:
                    // 
                    // Read list item
                    //
                    item = new s(label, node);

                    // 
                    // Read and set label
                    //
                    reader.next();
                    ((s) item).setLabel(reader.text);

                    // 
                    // Read and set list selection index
                    //
                    reader.next();
                    ((s) item).setSelectedIndex((int) reader.value);

                    // 
                    // Read type of the option list
                    //
                    reader.next();
                    // itemType and itemCount are reused for the option list. The outer loop counts
                    // with its own copy, itemIndex, so overwriting itemCount does not change how
                    // many form items are read.
                    itemType = (short) reader.value;

                    // 
                    // Read number of options
                    //
                    reader.next();
                    itemCount = (int) reader.value;
                    if (itemType == 1) {
                        // 
                        // Create integer array and read option
                        // integer values from the array
                        //
                        int[] optionInts = new int[itemCount];
                        // A negative count throws NegativeArraySizeException before any option
                        // token is read.
                        int optionIndex = itemCount;

                        while (optionIndex > 0) {
                            reader.next();
                            // length - optionIndex fills the array from the front. With 3 options
                            // the slots are 0, 1, 2.
                            optionInts[optionInts.length - optionIndex] = (int) reader.value;
                            optionIndex--;
                        }

                        // 
                        // Set options
                        //
                        ((s) item).setValues(optionInts);
                    } else if (itemType == 2) {
                        String[] optionStrings = new String[itemCount];
                        int optionIndex = itemCount;

                        while (optionIndex > 0) {
                            // 
                            // Read string-valued option
                            //
                            reader.next();
                            String value = resolve(reader.text);

                            // 
                            // Set corresponding array element
                            //
                            optionStrings[optionStrings.length - optionIndex] = value;
                            optionIndex--;
                        }

                        // 
                        // Set options
                        //
                        ((s) item).setValues(optionStrings);
                    } else {
                        throw new ParseException(Strings.get(READ_PARSE_ERROR));
                    }
                    break;
                default:
                    throw new ParseException(Strings.get(READ_PARSE_ERROR));
                }

                // 
                // Add item to form
                //
                formNode.addItem(item);
            }
            break;

        // List node: title, component count, then each component's type id and one text token.
        case 3:
            cy listNode = new cy(path, context);
            this.node = listNode;

            // 
            // Read node title
            //
            reader.next();
            listNode.setTitle(reader.text);

            // 
            // Read component count
            //
            reader.next();
            int nodeCount = (int) reader.value;

            for (int componentIndex = nodeCount; componentIndex > 0; componentIndex--) {

                //
                // Read component type id and build component
                //
                reader.next();

                Component component;
                // This is the type variable declared under case 1. It is in scope across the whole
                // switch and is assigned here before use.
                type = (int) reader.value;
                switch (type) {
                case 3:
                    component = new dm(node);

                    // 
                    // Read label text
                    //
                    reader.next();

                    String value = reader.text;
                    // Only label text containing a link goes through resolve. Other labels are
                    // stored exactly as read.
                    if (StringUtil.containsLink(value)) {
                        value = resolve(value);
                    }

                    // 
                    // Set the label text
                    //
                    ((dm) component).setText(value);
                    break;

                // Plain text components are never resolved.
                case 2:
                    component = new bv(node);

                    //
                    // Read text string
                    //
                    reader.next();

                    // 
                    // Set the text
                    //
                    ((bv) component).setText(reader.text);
                    break;

                default:
                    throw new ParseException(Strings.get(READ_PARSE_ERROR));
                }

                // 
                // Add component to node
                // 
                listNode.addComponent(component);
            }
            break;
        default:
            throw new ParseException(Strings.get(READ_PARSE_ERROR));
        }

        //
        // Handle elements
        //
        reader.next();

        // 
        // Read element count
        //
        int elementCount = (int) reader.value;
        // Every node type ends with this element section. Per element the order is name, binding
        // type, index, text, params, style, child count, then the children.
        int elementIndex = elementCount;

        while (elementIndex > 0) {
            // 
            // Read element name
            //
            reader.next();
            String elementName = reader.text;

            // 
            // Read binding type
            //
            reader.next();
            int bindingType = (int) reader.value;

            by binding = new by(elementName, bindingType, 0);
            bn element = new bn(node, path, context);

            // 
            // Read cardinal index
            //
            reader.next();

            // 
            // Set index to element
            //
            element.setIndex((int) reader.value);
            element.setBinding(binding);

            // 
            // Store element to node
            //
            node.addElement(element);

            //
            // Read text and set to element
            //
            reader.next();
            element.setText(reader.text);

            //
            // Read parameters
            //
            readParams(element);

            //
            // Read style code
            //
            readStyle(element);

            //
            // Read child elements
            //
            reader.next();
            int childCount = (int) reader.value;

            // Children read params and style before their text, which is the reverse of the parent
            // element. The token stream must follow this order.
            while (childCount > 0) {
                // 
                // Construct child element
                //
                bn child = new bn(node, path, context);

                // 
                // Read cardinal index
                //
                reader.next();

                // 
                // Set index
                //
                child.setIndex((int) reader.value);

                // 
                // Read and set params
                //
                readParams(child);

                // 
                // Read and set style
                //
                readStyle(child);

                // 
                // Read and set text
                //
                reader.next();
                child.setText(reader.text);

                // 
                // Add child to element
                //
                element.addChild(child);

                childCount--;
            }
            elementIndex--;
        }

        //
        // Overwrite source with resolved values
        //
        if (dirty)
            saveFile();
    }

    /**
     * Returns the node of this reader.
     *
     * @return node node object.
     */
    public final Node getNode() {
        return node;
    }

    /*
     * Reads properties from the tokens into a property handler.
     *
     * @param handler property handler.
     */
    public final void readProperties(cz handler) throws ParseException {

        // A property count, then for each property a name, a type and a value token.
        reader.next();
        int propertyIndex = (int) reader.value;

        while (propertyIndex > 0) {
            // 
            // Read property name
            //
            reader.next();
            String key = reader.text;

            // 
            // Construct property
            //
            ap property = new ap(key);

            // 
            // Read property type
            //
            reader.next();
            short type = (short) reader.value;

            // 
            // Set property type
            //
            property.setType(type);

            // 
            // Read property value
            //
            reader.next();

            // The value token is consumed before the type is checked. Type 1 is stored as an
            // Integer, type 2 as text, and any other type throws.
            if (type == 1)
                property.setValue(new Integer((int) reader.value));
            else if (type == 2)
                property.setValue(reader.text);
            else
                throw new ParseException(Strings.get(READ_PARSE_ERROR));

            // 
            // Add property
            //
            handler.addProperty(property);
            propertyIndex--;
        }
    }

    /**
     * Requires node to be set. Every case assigns this.node before its first resolve call. The
     * link test runs on the original text, not the replaced text.
     */
    private String resolve(String text) {
        String resolvedValue = StringUtil.replace(text, path, context, '@');

        if (StringUtil.containsLink(text)) {
            dirty = true;

            Vector tokens = StringUtil.split(text);
            node.setReferences(tokens);

            // init is called before every Settings access, both here and in saveFile.
            Settings.init();
            Settings.set(path, tokens);
        }
        return resolvedValue;
    }
    
    private void readParams(bn element) {
                
                // 
                // Read parameter count
                //
                reader.next();
                int paramCount = (int) reader.value;

                // 
                // Read and add parameters
                //
                while (paramCount > 0) {
                    reader.next();
                    element.addParam(reader.text);
                    paramCount--;
                }
    }
    
    private void readStyle(bn element) {
    		reader.next();
    		// The style block is read only when this token is exactly "T". Any other text ends the
    		// element's style with no further tokens read.
    		boolean hasCard = reader.text.equals("T");
    		if (hasCard) {
    		    //Read theme and style info
    		    reader.next();
    		    byte themeIndex = (byte) reader.value;			   
    		    aa entry = new aa(themeIndex);
    		    // token type 2 is a number
    		    if (reader.next() == 2){
    			int fromColor = (int) reader.value;
    			entry.setFrom(new Integer(fromColor));
    		    }else{
        			entry.setFrom(reader.text);
    		    }
    		    if (reader.next() == 2){
    			int toColor = (int) reader.value;
    			entry.setTo(new Integer(toColor));
    		    }else{
        			entry.setTo(reader.text);
    		    }
    		    
    		    // The default and the name are always read as text tokens.
    		    reader.next();
    		    entry.setDefault(reader.text);
    		    reader.next();
    		    entry.setName(reader.text);
    		    
    		    element.setEntry(entry);
    		    //end of theme and style info
    		}
    }

    /**
     * Reloads the resource for the language stored in Settings under path, then stores it again.
     */
    private void saveFile() {
        Settings.init();
        String language = Settings.get(path);

        // A StorageException is ignored, so load still returns normally with its node built.
        try {
            // 
            // Load resource
            //
            cj loader = LoaderRegistry.getInstance().load(path, language, null);

            // 
            // Store loader that was loaded
            //
            StringUtil.save(loader, null);
        }catch (StorageException se) {}
    }
}
