import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules adverts rest on (issue 8): lookup by keyword and category, the frequency rules 1, 3
 * and 4, and the recent list of at most 10 adverts.
 */
public class AdvertRulesTest {

    private AdvertRegistry registry;

    @Before
    public void setUp() throws Exception {
        TestEmulator.start();
        Field f = AdvertRegistry.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        registry = AdvertRegistry.getInstance();
    }

    /** An advert as a server reply carries it. */
    static Advertisement advert(String id, int type, int category, int frequency, String[] keywords) {
        Advertisement a = new Advertisement(id);
        a.setType((short) type);
        a.setCategory((short) category);
        a.setFrequency((short) frequency);
        Vector v = new Vector();
        for (int i = 0; i < keywords.length; i++) {
            v.addElement(keywords[i]);
        }
        a.setKeywords(v);
        return a;
    }

    @Test
    public void advertsAreFoundByKeywordAndCategory() {
        Advertisement a1 = advert("kc1", 1, 5, 1, new String[] {"kw1", "kw2"});
        Advertisement a2 = advert("kc2", 1, 6, 1, new String[] {"kw1"});
        registry.addAdvert(a1);
        registry.addAdvert(a2);
        assertSame(a1, registry.findAdvert("kw2", (short) 5, null));
        assertSame(a2, registry.findAdvert("kw1", (short) 6, null));
        assertNull(registry.findAdvert("kw1", (short) 7, null));
        assertNull(registry.findAdvert("", (short) 5, null));
        // a key holds one advert per category: a newer one replaces the older everywhere
        Advertisement a3 = advert("kc3", 1, 5, 1, new String[] {"kw1"});
        registry.addAdvert(a3);
        assertSame(a3, registry.findAdvert("kw1", (short) 5, null));
        assertNull(registry.findAdvert("kw2", (short) 5, null));
        // an advert past its expiry date is out of date and not taken
        Advertisement old = advert("kc4", 1, 5, 1, new String[] {"kw5"});
        old.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
        registry.addAdvert(old);
        assertNull(registry.findAdvert("kw5", (short) 5, null));
    }

    @Test
    public void frequencyOneAlwaysThreeOncePerRunFourOncePerDay() {
        registry.addAdvert(advert("f1", 1, 1, 1, new String[] {"fk1"}));
        registry.addAdvert(advert("f3", 1, 1, 3, new String[] {"fk3"}));
        registry.addAdvert(advert("f4", 1, 1, 4, new String[] {"fk4"}));
        assertEquals("f1", registry.findAdvert("fk1", (short) 1, null).getAdUnitId());
        assertEquals("f1", registry.findAdvert("fk1", (short) 1, null).getAdUnitId());
        assertEquals("f3", registry.findAdvert("fk3", (short) 1, null).getAdUnitId());
        assertNull(registry.findAdvert("fk3", (short) 1, null));
        Advertisement daily = registry.findAdvert("fk4", (short) 1, null);
        assertEquals("f4", daily.getAdUnitId());
        assertNull(registry.findAdvert("fk4", (short) 1, null));
        // shown the day before: claimable again
        daily.setLastShownDate(new Date(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        assertSame(daily, registry.findAdvert("fk4", (short) 1, null));
    }

    @Test
    public void recentListKeepsTenTypeThreeAdvertsAndServesKeysWithoutTheirOwn() throws Exception {
        for (int i = 0; i < 11; i++) {
            registry.addAdvert(advert("r" + i, 3, 3, 1, new String[] {"unused"}));
        }
        Field f = AdvertRegistry.class.getDeclaredField("recentAdverts");
        f.setAccessible(true);
        Vector recent = (Vector) f.get(registry);
        assertEquals(10, recent.size());
        // the oldest was dropped to make room for the eleventh
        assertTrue(!recent.contains("r0") && recent.contains("r10") && recent.contains("r9"));
        // a type 3 advert is not indexed by keyword; any key falls back to the recent list,
        // whose claimed id moves to its end
        Advertisement a = registry.findAdvert("anyKey", (short) 3, null);
        assertEquals("r1", a.getAdUnitId());
        assertEquals("r1", recent.lastElement());
    }
}
