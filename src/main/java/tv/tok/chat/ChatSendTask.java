/*
 * Base for chat message tasks run by the queue: execute hands the registered progress listener to
 * performWork, and subclasses report failures through retryOrFail, which either runs execute again
 * after a delay or calls finish.
 */
package tv.tok.chat;

import android.content.Context;

import tv.tok.progress.EventRegistry;
import tv.tok.progress.ProgressListener;

abstract class ChatSendTask {
	private final int messageId;
	protected Context context;
	protected Chat chat;
	protected Message message;
	private int attempts;

	ChatSendTask(Context context, Chat chat, Message message)
	{
		this.messageId = message.getId();
		this.context = context;
		this.chat = chat;
		this.message = message;
		this.attempts = 0;
	}
	
	public final int getMessageId()
	{
		return this.messageId;
	}
	
	public final void execute() throws InterruptedException
	{
		// the listener registered for this message is handed to the work and registered again afterwards
		ProgressListener oldListener = EventRegistry.getListener("cm-" + message.getId());
		
		try {
			performWork(oldListener);
		} finally {
			EventRegistry.setListener("cm-" + message.getId(), oldListener);
		}
	}
	
	void resume() throws InterruptedException
	{
		requeue();
	}
	
	void retryOrFail(boolean retry) throws InterruptedException
	{
		// The count lives on the task object, so it accumulates across re-executions: failures one
		// to four wait 1, 2, 3 and 4 seconds, and the fifth failure, or any call with retry false,
		// goes to finish.
		++attempts;
		if (retry && attempts < 5) {
			// wait one more second for every failed attempt
			try {
				Thread.sleep(attempts * 1000);
			} catch (InterruptedException e) {
				throw e;
			} catch (Throwable e){}
			execute();
		} else {
			finish();
		}
	}
	
	protected abstract void performWork(ProgressListener listener) throws InterruptedException;
	protected abstract void requeue();
	protected abstract void finish();
}
