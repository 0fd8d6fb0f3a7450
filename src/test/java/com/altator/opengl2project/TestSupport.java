/*
 * Runs a JDK HttpServer on a free local port and points the app at it through the weather.url
 * system property, so downloads reach it instead of a remote service. Tests set status and body
 * before they trigger a download and read queries afterwards; close stops the server and clears
 * the property.
 */
package com.altator.opengl2project;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A local weather server that answers what a test sets, and waits for the app's background work.
 */
class TestSupport implements AutoCloseable
{
	final HttpServer server;
	/**
	 * Filled on the server's handler thread and read on the test thread, hence the concurrent
	 * list; it holds one query string per request, in arrival order.
	 */
	final List<String> queries = new CopyOnWriteArrayList<>();
	/**
	 * Volatile, so that a value the test sets is seen by the handler thread.
	 */
	volatile int status = 200;
	volatile String body = "";

	TestSupport() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back for the URL below.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] bytes = body.getBytes(UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty("weather.url", "http://localhost:" + server.getAddress().getPort() + "/weather");
	}

	@Override
	public void close()
	{
		server.stop(0);
		System.clearProperty("weather.url");
	}

	/**
	 * Values are pasted into the JSON without escaping; temp_min is temp − 2 and temp_max is temp
	 * + 3, so 12.4 gives 10.4 and 15.4.
	 */
	static String weatherJson(int id, String description, int clouds, double temp, String name, String country)
	{
		return "{\"weather\":[{\"id\":" + id + ",\"description\":\"" + description + "\"}],"
				+ "\"main\":{\"temp\":" + temp + ",\"temp_min\":" + (temp - 2) + ",\"temp_max\":" + (temp + 3) + "},"
				+ "\"wind\":{\"speed\":4.6},\"clouds\":{\"all\":" + clouds + "},\"name\":\"" + name + "\","
				+ "\"sys\":{\"country\":\"" + country + "\",\"sunrise\":1700000000,\"sunset\":1700040000},\"cod\":200}";
	}

	/** Runs the main looper until the condition holds, as background downloads finish. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		// At most 500 rounds of idling plus a 10 ms sleep, about five seconds, before the
		// assertion fails with timed out.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) throws ReflectiveOperationException
	{
		// getDeclaredField sees only fields declared on the target's own class, not inherited
		// ones; T is unchecked, so a wrong type fails at the caller.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(target);
	}
}
