/*
 * Event object that carries one payload beside its source, plus flags that a dispatcher can read:
 * normalisable, delayed, marked for delete and waiting for command. Completion is recorded with
 * setFinished, optionally with a Throwable, and a result string can be attached with
 * setStringResult.
 */
package ji.v1event;

import java.util.EventObject;

import ji.util.jiExceptionWrapper;

public class jiDispatchEvent extends EventObject {
	Object object = null;

	public jiDispatchEvent(
		final Object source,
		final Object obj,
		final boolean normaliseable) {
			
		super(source);
		this.object = obj;
		this.normaliseable = normaliseable;
	}

	boolean normaliseable = false;

	public final void setNormaliseable(final boolean is) {
		this.normaliseable = is;
	}

	boolean toBeDeleted = false;

	boolean delayed = false;

	public final void setDelayed(final boolean is) {
		delayed = is;
	}

	public final boolean isDelayed() {
		return delayed;
	}

	public final void markForDelete() {
		toBeDeleted = true;
	}

	public final boolean isMarkedForDelete() {
		return toBeDeleted;
	}

	public final boolean isNormalisable() {
		return normaliseable;
	}

	public final String toString() {
		return "jiDispatchEvent(" + object + ")";
	}

    public final Object getObject() {
        return object;
    }

	/**
	 * Drops only the payload reference; after this, getObject returns null and toString shows
	 * null.
	 */
	public final void releaseResources() {
		object = null;
	}

	private boolean waitForFinish = false;

	public void waitForCommand(){
		waitForFinish = true;
	}

	public final boolean isWaitingForCommand(){
		return waitForFinish;
	}
	private boolean finished = false;
	private String stringResult = null;
	private Throwable throwable = null;
	public void setFinished() {
		finished = true;
	}

	public void setFinished(Throwable throwable) {
		this.throwable = throwable;
		finished = true;
	}

	/**
	 * A failure passed to setFinished is thrown here on every call, wrapped in jiExceptionWrapper,
	 * rather than true being returned.
	 */
	public boolean isFinished() {
		if (finished && throwable != null) {
			throw new jiExceptionWrapper(throwable);
		} else {
			return finished;
		}
	}
	
	public void setStringResult(String result) {
		this.stringResult = result;
	}
	
	public String getStringResult() {
		return stringResult;
	}
}
