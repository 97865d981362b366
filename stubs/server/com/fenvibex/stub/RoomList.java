/*
 * Part of the stand-in for FenviBex's game servers, which can't be had here (see StandIn).
 * The SOAP room list (GetServerList) over HTTP on 127.0.0.1:8089. The client posts to
 * http://rooms.example/namegame/ServerProvider.asmx through http.proxyHost=127.0.0.1 and
 * http.proxyPort=8089, so requests arrive here with the absolute URI; any path is answered.
 */
package com.fenvibex.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RoomList {
	public static final int PORT = 8089;

	/** Binds the port; throws java.net.BindException when it is taken. */
	static void start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(StandIn.NET + ".1", PORT), 0);
		http.createContext("/", RoomList::answer);
		http.setExecutor(null);
		// started from a daemon thread, so that its dispatcher thread is a daemon too
		Thread starter = new Thread(http::start, "room-list-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		StandIn.log("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		int status;
		String body;
		if (exchange.getRequestMethod().equals("POST")) {
			status = 200;
			body = soapBody();
		} else {
			status = 405;
			body = "POST the GetServerList SOAP request";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String soapBody() {
		StringBuilder servers = new StringBuilder("<servers>");
		synchronized (StandIn.LOCK) {
			for (Room room : StandIn.ROOMS) {
				servers.append(room.toXml());
			}
		}
		servers.append("</servers>");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
				+ "<GetServerListResponse xmlns=\"http://rooms.example/\"><GetServerListResult>"
				+ servers
				+ "</GetServerListResult></GetServerListResponse></soap12:Body></soap12:Envelope>";
	}
}
