package com.privelor.cuidaili;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Runs each test against the backend stand-in, started in this JVM on the port the app's resources name. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static BackendServer server;

	@BeforeClass
	public static void startBackend() {
		server = BackendServer.start(BackendServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopBackend() {
		server.stop();
	}

	@Before
	public void resetBackend() {
		server.reset();
	}

	/** Lets the main looper run the replies that worker threads post, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
