// Stand-in for the game's own server, which the HTTP jobs talk to: a loopback server on a port
// the system picks. Under PATH it answers 200 with what it received (method, query and body);
// any other path gets 404.
package com.ixdaro.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class GameServer {
	public static final String PATH = "/echo";

	private final HttpServer server;

	public GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				boolean known = exchange.getRequestURI().getPath().equals(PATH);
				byte[] answer = (known ? "method=" + exchange.getRequestMethod()
						+ " query=" + exchange.getRequestURI().getRawQuery()
						+ " body=" + body.toString("UTF-8") : "unknown path")
						.getBytes("UTF-8");
				exchange.sendResponseHeaders(known ? 200 : 404, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
	}

	/** The address of PATH on this server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}
}
