/*
 * Thread that runs a Runnable once, after a wake time, unless cancel is called first. setWakeTime
 * may be called while the thread waits; its notifyAll makes the loop recheck the new time.
 */
package app.ui;

public final class DelayedTask extends Thread
{
	private Runnable	task;
	private boolean		cancelled	= false;
	private long		wakeTime	= 0;


	public DelayedTask( final Runnable task )
	{
		this.task = task;
	}


	synchronized public final void cancel()
	{
		cancelled = true;
	}


	synchronized private long getWakeTime()
	{
		return wakeTime;
	}


	synchronized public final void setWakeTime( final long whenMillis )
	{
		wakeTime = whenMillis;
		notifyAll();
	}


	public final void run()
	{
		synchronized ( this )
		{
			// With the default wake time 0, the loop exits at once and the task runs immediately.
			for (long now, wake; !cancelled && ( ( now = System.currentTimeMillis() ) < ( wake = getWakeTime() ) );)
			{
				try
				{
					// The extra 10 ms makes each wait end just past the wake time rather than
					// short of it. cancel sends no notify, so a cancelled task is noticed only
					// when the current wait ends.
					wait( wake - now + 10 );
				}
				catch ( final InterruptedException e )
				{
					// empty branch
				}
			}
		}

		if ( !cancelled )
		{
			task.run();
		}
	}

}
