/**
 * <code>ClassFactory</code> creates persistable instances from class type ids.
 *
 */
public class ClassFactory {

    /**
     * Constructs a new <code>ClassFactory</code> instance.
     */
    public ClassFactory() {
    }

    /**
     * Returns the correct class instance based on a class type id.
     *
     * @param typeId type id of an object to be created.
     */
    public Persistable create(short typeId) throws ClassNotFoundException, IllegalAccessException, InstantiationException{
        // Each case loads its class by name at call time and builds it with Class.newInstance, so
        // each listed class needs an accessible no-argument constructor (fd and fg both declare
        // one). A name that cannot be loaded raises ClassNotFoundException, and a class that is
        // not a Persistable fails the cast with ClassCastException.
        switch (typeId) {
        case 0:
            // Names without a package, such as "ev", resolve through Class.forName only in the
            // default package, while the few fully qualified names point into named packages.
            return (Persistable) Class.forName("ev").newInstance();
        case 1:
            return (Persistable) Class.forName("ab").newInstance();
        case 17:
            return (Persistable) Class.forName("com.nokia.ems.client.browse.Path").newInstance();
        case 8196:
            return (Persistable) Class.forName("ae").newInstance();
        case 12288:
            return (Persistable) Class.forName("dt").newInstance();
        case 12289:
            return (Persistable) Class.forName("ao").newInstance();
        case 16385:
            return (Persistable) Class.forName("s").newInstance();
        case 16386:
            return (Persistable) Class.forName("ba").newInstance();
        case 16387:
            return (Persistable) Class.forName("bl").newInstance();
        case 16388:
            return (Persistable) Class.forName("aa").newInstance();
        case 16389:
            return (Persistable) Class.forName("bv").newInstance();
        case 16390:
            return (Persistable) Class.forName("cy").newInstance();
        case 16392:
            return (Persistable) Class.forName("dm").newInstance();
        case 16393:
            // Ids here agree with the shown getTypeId results: fg returns 16393 and is created at
            // this case, and fd returns 16394 and is created at the next case.
            return (Persistable) Class.forName("fg").newInstance();
        case 16394:
            return (Persistable) Class.forName("fd").newInstance();
        case 16395:
            return (Persistable) Class.forName("bn").newInstance();
        case 16396:
            return (Persistable) Class.forName("fj").newInstance();
        case 16398:
            return (Persistable) Class.forName("ap").newInstance();
        case 16399:
            return (Persistable) Class.forName("by").newInstance();
        case 16400:
            return (Persistable) Class.forName("cu").newInstance();
        case 16401:
            return (Persistable) Class.forName("fh").newInstance();
        case 16402:
            return (Persistable) Class.forName("cz").newInstance();
        case 16403:
            return (Persistable) Class.forName("ec").newInstance();
        case 16405:
            return (Persistable) Class.forName("es").newInstance();
        case 16406:
            return (Persistable) Class.forName("com.nokia.ems.client.messagebox.ExampleMessageInfo").newInstance();
            
        // Ids in this block run from 20480 to 20491 with 20483 absent, so create((short) 20483)
        // finds no case and throws below.
        case 20480:
            return (Persistable) Class.forName("du").newInstance();
        case 20481:
            return (Persistable) Class.forName("dl").newInstance();
        case 20482:
            return (Persistable) Class.forName("ds").newInstance();
        case 20484:
            return (Persistable) Class.forName("bp").newInstance();
        case 20485:
            return (Persistable) Class.forName("en").newInstance();
        case 20486:
            return (Persistable) Class.forName("dw").newInstance();
        case 20487:
            return (Persistable) Class.forName("ew").newInstance();
        case 20488:
            return (Persistable) Class.forName("an").newInstance();
        case 20489:
            return (Persistable) Class.forName("cj").newInstance();
        case 20490:
            return (Persistable) Class.forName("l").newInstance();
        case 20491:
            return (Persistable) Class.forName("dp").newInstance();
            
        case 24576:
            return (Persistable) Class.forName("fk").newInstance();
        case 24577:
            return (Persistable) Class.forName("ep").newInstance();
            
        case 28672:
            // This class is given by its fully qualified name, unlike its neighbours in the 28672
            // to 28675 block.
            return (Persistable) Class.forName("com.nokia.ems.client.messagebox.MessageInfo").newInstance();

        case 28673:
            return (Persistable) Class.forName("ck").newInstance();
        case 28674:
                return (Persistable) Class.forName("cn").newInstance();
        case 28675:
                return (Persistable) Class.forName("bt").newInstance();
        }
        // Any id with no case ends here, including the gaps 16391, 16397, 16404 and 20483 and any
        // negative short. The error is an unchecked IllegalArgumentException, not one of the
        // declared checked exceptions.
        throw new IllegalArgumentException("Invalid class ID: " + typeId);
    }
}
