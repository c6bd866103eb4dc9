/*
 * Serves a 204 with no body from a local JDK HttpServer and checks that
 * WebDataManager.httpClientConn returns null for it.
 */
package com.quanero.iconnect.utils;

import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebDataManagerTest {
	@Test
	public void cachedDownloadWithNoBodyReturnsNull() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back through getAddress() below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 tells HttpServer that no response body follows the headers.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			WebDataManager manager = new WebDataManager(RuntimeEnvironment.getApplication(), 1000);
			assertNull(manager.httpClientConn("http://127.0.0.1:" + server.getAddress().getPort() + "/empty", true, false, 5000, 2));
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}
}
