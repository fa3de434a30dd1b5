// Stand-in for the event reporter (com.crashlytics.android.answers): a log-in event.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
}
