// Stand-in for the event reporter (com.crashlytics.android.answers): a sign-up event.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
}
