// Stand-in for the event reporter (com.crashlytics.android.answers): the common part of events.
package com.crashlytics.android.answers;

public abstract class AnswersEvent<T extends AnswersEvent> {
	String method;
	boolean success;

	@SuppressWarnings("unchecked")
	public T putMethod(String method) {
		this.method = method;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T putSuccess(boolean success) {
		this.success = success;
		return (T) this;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{method=" + method + ", success=" + success + "}";
	}
}
