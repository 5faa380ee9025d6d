package com.jalralor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.LauncherActivity;
import com.jalralor.net.HttpNetClient;
import com.jalralor.standin.StandInServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Runs the app as Android does, in Robolectric, against the stand-in server: screens are opened from the intents the app starts. */
public final class AppSupport {
	private AppSupport() {
	}

	/** A new process: the stand-in server started empty, no cookies and nobody logged in. */
	public static void freshStart() {
		StandInServer.start();
		((DefaultHttpClient) HttpNetClient.getHttpClient()).getCookieStore().clear();
		Config.setMemberObj(null);
		Config.setStoreObj(null);
		Config.setEmployeeObj(null);
		Config.setStoreCount(0);
		FunctionCache.load(new ArrayList<String>());
	}

	/** Starts the app from its launcher and opens the screen it goes to. */
	public static <T extends Activity> T launch() {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		return next();
	}

	/** Waits for the app to start a screen, then opens it as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			System.out.println("screen: " + cls.getSimpleName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Runs the main looper (its clock too) until the condition holds: the screens' tasks work on background threads. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			LockSupport.parkNanos(5000000);
		}
	}
}
