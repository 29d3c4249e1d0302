/*
 * A one-shot completion signal that stores either a result or an error under the instance's own
 * monitor. Waiting threads block in await or awaitUninterruptibly until a producer calls setResult
 * or setError, which set done and wake every waiter through notifyAll. After that, readers check
 * isSucceeded to choose between getResult and getError.
 */
package tv.tok.util;

/**
 * One-shot holder for a result or an error; either setter marks it done and wakes every waiter.
 */
public class Completion<R, E>
{
	private R result;
	private E error;
	private boolean done;
	private boolean succeeded;

	public synchronized void await() throws InterruptedException
	{
		if (done == false)
			wait();
	}
	
	public synchronized void awaitUninterruptibly()
	{
		while (true)
		{
			try
			{
				await();
				
				return;
			}
			catch (InterruptedException e)
			{
				// An interrupt that arrives after completion ends the wait. Otherwise the
				// interrupt is swallowed and waiting resumes.
				if (done)
				{
					return;
				}
				// otherwise continue waiting
			}
		}
	}
	
	public synchronized void setResult(R result)
	{
		this.done = true;
		this.succeeded = true;
		this.result = result;
		
		this.notifyAll();
	}
	
	public synchronized void setError(E error)
	{
		this.done = true;
		this.succeeded = false;
		this.error = error;
		
		this.notifyAll();
	}
	
	public synchronized boolean isDone()
	{
		return done;
	}
	
	public synchronized boolean isSucceeded()
	{
		return succeeded;
	}
	
	public synchronized R getResult()
	{
		return result;
	}
	
	public synchronized E getError()
	{
		return error;
	}
	
}
