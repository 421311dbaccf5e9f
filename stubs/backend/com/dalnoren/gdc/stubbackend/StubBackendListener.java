// Stands in for nothing outside: a JUnit run listener (named in surefire's listener property) that starts the
// stub backend once in the test JVM, outside any Robolectric sandbox, before the first test runs.
package com.dalnoren.gdc.stubbackend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubBackendListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		StubBackend.start();
	}
}
