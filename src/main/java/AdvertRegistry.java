import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Registry for managing the storage, lookup, removal and interaction with
 * advertisements.
 */
public final class AdvertRegistry implements CommandReceiver {

  private static AdvertRegistry instance;
  private Hashtable advertsByKey;
  private Vector recentAdverts;
  private Advertisement currentAdvert;
  private static Vector shownAdverts = new Vector();

  public static AdvertRegistry getInstance()
  {
    if(instance == null)
    {
      instance = new AdvertRegistry();
    }

    return instance;
  }

  private AdvertRegistry()
  {
    advertsByKey = new Hashtable();
    recentAdverts = new Vector();

    try
    {
      loadAdverts();
    }
    catch(RuntimeException ex)
    {
    }
  }

  private void loadAdverts()
  {
    // The ad cache is emptied before stored records are read.
    CacheRegistry.getAdCache().flushAll();

    /* iterate through all stored records */
   Vector v = Storage.getInstance().listStores();
   Enumeration e = v.elements();

    while(e.hasMoreElements())
    {
      String storeName = (String)e.nextElement();

      if(storeName.startsWith("adv_"))
      {
        Advertisement adv = null;

        try
        {
          adv = (Advertisement)Storage.getInstance().loadObject(storeName);
        }
        catch(ClassCastException ex)
        {
        }

        if(adv != null)
        {
          // Adverts with isExpired() true are removed instead of indexed, matching addAdvert().
          if(adv.isExpired())
          {
            removeAdvert(adv);
          }
          /* ok, check the keywords */
          else
          {
            String[] keywords = adv.getKeywords();

            // Type 3 adverts go only to the random placement list, even when they have keywords.
            if(keywords != null && adv.getType() != 3)
            {
              for(int i = 0; i < keywords.length; i++)
              {
                register(keywords[i],adv);
              }
            }
            else
            {
              if(adv.getType() == 3)
              {
                 /* just register the ID in the random placement queue */
                addRecent(adv);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Registers the advert id under the key, replacing adverts of the same
   * category
   */
  private void register(String key,Advertisement adv)
  {
    String id = adv.getAdUnitId();
    Vector v = (Vector)advertsByKey.get(key);

    /* instance not found on internal storage by this key? */
    if(v == null)
    {
      /* create it! */
      v = new Vector();
    }

    // Re-registering moves the id to the end of the key's list.
    if(v.contains(id))
    {
      /* remove existing advert entry */
      v.removeElement(id);
    }

    /* clear previous adverts in the same category */
    BoundedCache c = CacheRegistry.getAdCache();
    Enumeration e = v.elements();

    while(e.hasMoreElements())
    {
      String s = (String)e.nextElement();
      Advertisement other = (Advertisement)c.fetch(s);

      // A key keeps at most one advert per category: older ones in the same category are removed.
      if(other != null && other.getCategory() == adv.getCategory())
      {
        removeAdvert(other);
      }
    }

    /* finally, add updated advert entry */
    v.addElement(id);

    /* store the updated id list under the key */
    advertsByKey.put(key,v);
  }

  /**
   * Registers the advert in the list used for random placement
   *
   * @param adv the advert to add
   */
  private void addRecent(Advertisement adv)
  {
    if(recentAdverts.contains(adv.getAdUnitId()))
    {
      recentAdverts.removeElement(adv.getAdUnitId());
    }

    // At 10 ids the first (oldest) entry is dropped before appending, so the list never exceeds 10.
    if(recentAdverts.size() >= 10)
    {
      recentAdverts.removeElementAt(0);
    }

    recentAdverts.addElement(adv.getAdUnitId());
  }

  /**
   * Adds provided item to the local advert cache.
   *
   * @param adv the advert to register for one or more categories
   */
  public final void addAdvert(Advertisement adv)
  {
    // Adverts with isExpired() true are not added at all.
    if(adv.isExpired())
    {
      return;
    }

    /* remove the previous version of the advert */
    Advertisement oldAdv =
        (Advertisement)CacheRegistry.getAdCache().fetch(adv.getAdUnitId());

    // The old version is unindexed first, so its keywords no longer point to this id.
    if(oldAdv != null)
    {
      removeAdvert(oldAdv);
    }

    String[] keywords = adv.getKeywords();

    if(keywords != null && adv.getType() != 3)
    {
      for(int i = 0; i < keywords.length; i++)
      {
        register(keywords[i],adv);
      }
    }
    else
    {
      if(adv.getType() == 3)
      {
        addRecent(adv);
      }
    }

    CacheRegistry.getAdCache().put(adv.getAdUnitId(),adv);
  }

  /**
   * Removes advert from the keyword and recent indexes and from the cache
   *
   * @param adv the advert to remove
   */
  public final void removeAdvert(Advertisement adv)
  {
    if(adv == null)
    {
      throw new IllegalArgumentException();
    }

    String[] keywords = adv.getKeywords();

    if(keywords != null)
    {
      for(int i = 0; i < keywords.length; i++)
      {
        Vector adverts = (Vector)advertsByKey.get(keywords[i]);

        if(adverts != null)
        {
          adverts.removeElement(adv.getAdUnitId());
          advertsByKey.put(keywords[i],adverts);
        }
      }
    }

    recentAdverts.removeElement(adv.getAdUnitId());
    CacheRegistry.getAdCache().evict(adv.getAdUnitId());
  }

  /**
   * Returns an advert for the key and category, falling back to the recent
   * adverts.
   *
   * @param key the search key
   *
   * @param cat the advert category
   *
   * @param holder receives the found advert, may be null
   */
  public final Advertisement findAdvert(String key,short cat,ContentHolder holder)
  {
    Advertisement a = null;

    // Null or empty keys return null; the recent list is not searched then.
    if(key == null)
    {
      return null;
    }
    else if(key.length() == 0)
    {
      return null;
    }
    else
    {
      /* start searching by keyword */
      Vector v = (Vector)advertsByKey.get(key);

      if(v != null)
      {
        // A copy is walked, as claimAdvert may remove ids from the list.
        String[] ids = new String[v.size()];
        v.copyInto(ids);

        // The first claimable id in the key's list wins.
        for(int i = 0; i < ids.length && a == null; i++)
        {
          String id = ids[i];
          a = claimAdvert(id,cat);
        }
      }

      /* search recent list if nothing was found by keyword */
      if(a == null && !(recentAdverts.isEmpty()))
      {
        String[] ids = new String[recentAdverts.size()];
        recentAdverts.copyInto(ids);

        for(int i = 0; i < ids.length; i++)
        {
          String id = ids[i];
          a = claimAdvert(id,cat);

          if(a != null)
          {
            /* move the claimed id to the end of the list */
            recentAdverts.removeElement(id);
            recentAdverts.addElement(id);
            break;
          }
        }
      }
    }

    if((holder != null) && (a != null))
    {
      holder.setContent(a);
    }

    return a;
  }

  private Advertisement claimAdvert(String id,short category)
  {
    Advertisement adv =
        (Advertisement)CacheRegistry.getAdCache().fetch(id);

    if(adv != null)
    {
      boolean claim = false;

      // Adverts with isExpired() true are dropped when met during a lookup.
      if(adv.isExpired())
      {
        removeAdvert(adv);
      }
      else if(adv.getCategory() == category)
      {
        // Frequency 1 can always be claimed. Frequency 3 can be claimed once per run of the app,
        // tracked in shownAdverts. Frequency 4 can be claimed once a day.
        if(adv.getFrequency() == 1)
        {
          claim = true;
        }
        else
        {
          if(adv.getFrequency() == 3)
          {
            /* only select session adverts that have not yet been shown */
            if(!shownAdverts.contains(adv.getAdUnitId()))
            {
              claim = true;
            }
          }
          /* find if a day has passed yet */
          else if(adv.getFrequency() == 4)
          {
            long time = adv.getLastShownMillis();

            // -1 means the advert has not been shown yet, so it is claimable.
            if(time != -1)
            {
              Calendar shown = Calendar.getInstance();
              shown.setTime(new Date(time));
              Date now = new Date(TextUtil.currentTime());
              Calendar today = Calendar.getInstance();
              today.setTime(now);

              // Blocked only on the same weekday within 24 hours. Shown Monday 10:00: Monday 23:00
              // is blocked, Tuesday 09:00 is claimable.
              if(shown.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK) &&
                  (time + 86400000L) >= now.getTime())
              {
                /* already shown today */
              }
              else
              {
                claim = true;
              }
            }
            else
            {
              claim = true;
            }
          }
        }
      }

      if(claim)
      {
        shownAdverts.removeElement(adv.getAdUnitId());
        shownAdverts.addElement(adv.getAdUnitId());
        // The claim time is stored as the last shown date.
        adv.setLastShownDate(new Date(TextUtil.currentTime()));
        return adv;
      }
    }

    return null;
  }

  /**
   * Adds the service command when the screen has a ticker and the holder has
   * an advert
   */
  public static void refreshTicker(CommandCollector cmdc,Displayable d,
                                   ContentHolder ch)
  {
    // A MainCanvas keeps its ticker itself; lcdui's getTicker stays null there.
    if((d instanceof MainCanvas ? ((MainCanvas)d).getScrollingTicker() != null : d.getTicker() != null) && ch.getContent() != null)
    {
      cmdc.addCommand(SubscriptionManager.OPEN_ADVERT);
    }
  }

  /**
   * Activates the service for the held advert, or asks for confirmation when
   * no matching record exists
   */
  public final void launch(AppCommand c,ContentHolder holder,String serviceId)
  {
    if(serviceId == null)
    {
      throw new IllegalArgumentException();
    }

    if(holder == null)
    {
      throw new IllegalArgumentException();
    }

    currentAdvert = holder.getContent();

    if(currentAdvert != null)
    {
     String advertId = currentAdvert.getAdUnitId();

      /* look up an existing record for the service and advert */
      SavedRecord r = CacheRegistry.getServiceCache().getRecord(serviceId,advertId);

      if(r == null)
      {
        // Without a record, the confirmation dialog is shown only for the OPEN_ADVERT command.
        if(c == SubscriptionManager.OPEN_ADVERT)
        {
          String iName = Strings.get(45);
          DialogScreen.showImageForm(iName,513,null,this);
        }
      }
      else
      {
        EventBus.getInstance().activateBuffer(serviceId,advertId,false);
      }
    }
  }

  public final void onCommandAction(AppCommand c,Displayable d)
  {
    DisplayManager.getInstance().remove(d);
  }

  public final void onCommand(short command,Displayable source)
  {
  }
}
