/*
 * Runs registered Refreshable targets on one background thread that ticks about every 100 ms.
 * getInstance creates the scheduler and starts its thread on first call. schedule and unschedule
 * edit a task list guarded by tasksLock, and schedule wakes the idle thread through wakeLock.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class Scheduler implements Runnable {

  private static Scheduler instance = null;
  private Vector tasks;
  private Object tasksLock;
  private Object wakeLock;

  public static Scheduler getInstance()
  {
    if(instance == null)
    {
      Scheduler t;
      instance = t = new Scheduler();
      new Thread(t).start();
    }

    return instance;
  }

  private Scheduler()
  {
    tasks = new Vector();
    tasksLock = new Object();
    wakeLock = new Object();
  }

  public final void schedule(Refreshable r,int period)
  {
    if(r == null || period <= 0)
    {
      throw new IllegalArgumentException();
    }

    synchronized(tasksLock)
    {
      // Targets are matched by identity, so rescheduling one already present keeps its first
      // period.
      if(indexOf(r) == -1)
      {
        tasks.addElement(new PendingCall(r,period));

        synchronized(wakeLock)
        {
          wakeLock.notifyAll();
        }
      }
    }
  }

  public final void unschedule(Refreshable t)
  {
    if(t == null)
    {
      throw new IllegalArgumentException();
    }

    synchronized(tasksLock)
    {
      int i;

      if((i = indexOf(t)) > -1)
      {
        tasks.removeElementAt(i);
      }
    }
  }

  private int indexOf(Refreshable t)
  {
    synchronized(tasksLock)
    {
      for(int i = 0; i < tasks.size(); i++)
      {
        PendingCall next = (PendingCall)tasks.elementAt(i);
        if(next.target == t)
        {
          return i;
        }
      }

      return -1;
    }
  }

  public final void run()
  {
    // Ticks count from thread start, not from scheduling, so a first refresh can come sooner than
    // its period.
    long time = 0;
    while(true)
    {
      try
      {
        Thread.sleep(100);
      }
      catch(InterruptedException ex)
      {
      }

      ++time;

      if(tasks.isEmpty())
      {
        try
        {
          synchronized(wakeLock)
          {
            // Rechecked under wakeLock because schedule adds before notifying; this keeps the
            // thread from waiting on a list that already has a task.
            if(tasks.isEmpty())
            {
              wakeLock.wait();
            }
          }
        }
        catch(InterruptedException ex)
        {
        }
      }

      synchronized(tasksLock)
      {
        Enumeration en = tasks.elements();

        while(en.hasMoreElements())
        {
          PendingCall present = (PendingCall)en.nextElement();

          // Each target refreshes on ticks that are a multiple of its period; for example,
          // 5 gives about every 500 ms.
          if(time % present.period == 0)
          {
            // tasksLock is held here, so other threads calling schedule or unschedule block until
            // these refreshes finish.
            present.target.refresh();
          }
        }
      }
    }
  }
}
