package com.alvinor.bravenactive.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * A stand-in for the iTunes Search API, not the real service (which can't be reached here). It
 * listens on 127.0.0.1 on a free port and answers GET /search?term=... from the term alone: one
 * song result whose artworkUrl100 points at /art/<term>.png on this server (a 100x100 PNG in a
 * colour taken from the term) and whose trackViewUrl is /track/<term> here; an empty term has no
 * result. Point the app at it with System.setProperty("itunes.address", server.address()).
 */
public class ITunesServer {

  private final HttpServer server;
  private final List<String> terms = new CopyOnWriteArrayList<>();

  public ITunesServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/search", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        String term = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
          if (pair.startsWith("term=")) {
            term = URLDecoder.decode(pair.substring(5), "UTF-8").trim();
          }
        }
        terms.add(term);
        String json;
        if (term.isEmpty()) {
          json = "{\"resultCount\":0,\"results\":[]}";
        } else {
          String name = URLEncoder.encode(term, "UTF-8").replace("+", "%20");
          json = "{\"resultCount\":1,\"results\":[{\"wrapperType\":\"track\",\"kind\":\"song\","
              + "\"trackName\":\"" + term.replace("\\", "\\\\").replace("\"", "\\\"") + "\","
              + "\"artworkUrl100\":\"" + address() + "/art/" + name + ".png\","
              + "\"trackViewUrl\":\"" + address() + "/track/" + name + "\"}]}";
        }
        send(exchange, "application/json", json.getBytes("UTF-8"));
      }
    });
    server.createContext("/art/", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((exchange.getRequestURI().getPath().hashCode() & 0xff) / 255f,
            0.6f, 0.8f);
        for (int y = 0; y < 100; y++) {
          for (int x = 0; x < 100; x++) {
            image.setRGB(x, y, rgb);
          }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
      }
    });
    server.start();
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** The address to set as the app's "itunes.address", e.g. http://127.0.0.1:40123. */
  public String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Every search term received, in order. */
  public List<String> terms() {
    return terms;
  }

  public void stop() {
    server.stop(0);
  }
}
