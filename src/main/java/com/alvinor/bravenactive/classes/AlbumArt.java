/*
 * Runs iTunes searches on one background thread and delivers the result on the main thread: the
 * first hit's artwork and track link, or a failure call. Each getAlbumArt call queues a task. The
 * task builds the query, reads the whole response, takes the first entry of results and posts
 * exactly one outcome. Every failure, from the network to a missing JSON key before the artwork is
 * read, ends in OnAlbumArtFailure.
 */
package com.alvinor.bravenactive.classes;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Looks the playing track up with the iTunes Search API and hands the artwork address and the
 * iTunes link to the listener on the main thread. The search address is the system property
 * "itunes.address", with the iTunes address as its default.
 */
public class AlbumArt {

  private static final String TAG = "AlbumArt";
  public static final String ADDRESS_PROPERTY = "itunes.address";
  private static final String DEFAULT_ADDRESS = "https://itunes.apple.com";

  /**
   * Only the String overload of OnAlbumArtReceived, OnAlbumArtFailure and getiTunesLink are called
   * by this class.
   */
  public interface IAlbumArtListener {
    void OnAlbumArtReceived(Bitmap albumArt);

    void OnAlbumArtReceived(String albumArtUrl);

    void OnAlbumArtFailure();

    void getiTunesLink(String itunesLink);
  }

  private final IAlbumArtListener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  // One worker, so lookups finish in the order they were asked for and the last one wins.
  private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, TAG);
      // A daemon thread, so the worker never keeps the process alive.
      thread.setDaemon(true);
      return thread;
    }
  });

  public AlbumArt(IAlbumArtListener listener) {
    this.listener = listener;
  }

  public void getAlbumArt(final String artist, final String title) {
    worker.execute(new Runnable() {
      @Override public void run() {
        String artwork = null;
        String link = null;
        try {
          // Artist and title are joined by a space and trimmed, so an empty title leaves just the
          // artist; a null argument becomes the text "null" in the query.
          String term = URLEncoder.encode((artist + " " + title).trim(), "UTF-8");
          URL url = new URL(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS)
              + "/search?term=" + term + "&entity=song&limit=1");
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          // A hung lookup would hold up every later one on the single worker.
          connection.setConnectTimeout(10000);
          connection.setReadTimeout(10000);
          InputStream in = connection.getInputStream();
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int length;
          while ((length = in.read(buffer)) > 0) {
            body.write(buffer, 0, length);
          }
          in.close();
          connection.disconnect();
          JSONArray results = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
          // With no results both values stay null, which is reported as a failure.
          if (results.length() > 0) {
            // getString throws on a missing key, and the exception is caught below; if only
            // trackViewUrl is missing, artwork is already set and link stays null.
            artwork = results.getJSONObject(0).getString("artworkUrl100");
            link = results.getJSONObject(0).getString("trackViewUrl");
          }
        } catch (Exception e) {
          // Only logged here; the listener learns of the failure through the null artwork below.
          Log.e(TAG, "iTunes search failed: " + e);
        }
        // Copied into final locals so the posted Runnable can read them.
        final String artworkUrl = artwork;
        final String itunesLink = link;
        mainHandler.post(new Runnable() {
          @Override public void run() {
            if (artworkUrl == null) {
              listener.OnAlbumArtFailure();
            } else {
              // The link is delivered before the artwork, and it may be null as noted above.
              listener.getiTunesLink(itunesLink);
              listener.OnAlbumArtReceived(artworkUrl);
            }
          }
        });
      }
    });
  }
}
