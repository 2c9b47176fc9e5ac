package org.torsatra.edgesign;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.websocket.WebSocketModule;

import expo.modules.core.interfaces.ApplicationLifecycleListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.maplibre.android.MapLibre;
import org.maplibre.android.module.http.HttpRequestUtil;

public final class EdgeSignLifecycle implements ApplicationLifecycleListener {
  private static final String TAG = "torsatra-net";
  private static final String MAPLIBRE_CLASS = "org.maplibre.android.MapLibre";

  @Override
  public void onCreate(Application application) {
    // Must come before any signing, otherwise the first sign throws IllegalStateException.
    EdgeSign.attach(application); // bind native crypto

    // Derived clients built with newBuilder share this client's connection pool and dispatcher.
    OkHttpClient base = OkHttpClientProvider.createClientBuilder(application).build();
    // React Native network client: ApexInterceptor, then EdgeSignInterceptor.
    OkHttpClient api = base.newBuilder()
        .addInterceptor(new ApexInterceptor())
        .addInterceptor(new EdgeSignInterceptor())
        .build();
    OkHttpClientProvider.setOkHttpClientFactory(new OkHttpClientFactory() {
      // Every network module gets this same instance.
      @Override public OkHttpClient createNewNetworkModuleClient() { return api; }
    });
    // Client for native MapLibre tile requests: 15s call timeout, no signing.
    OkHttpClient tiles = base.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(new ApexInterceptor())
        .addInterceptor(new FirstTileHostLogger())
        .build();
    attachMapLibre(application, tiles);
    // WebSocket clients get ApexInterceptor only; EdgeSignInterceptor also passes upgrades through
    // unchanged.
    WebSocketModule.setCustomClientBuilder(builder ->
        builder.addInterceptor(new ApexInterceptor()));
  }

  /**
   * Persists ApexInterceptor's picked index in the "xiang_apex" shared preferences.
   */
  public static void attachApexPersistence(Context ctx) {
    // idx reads as 0 until a value is stored. apply() writes in the background.
    SharedPreferences sp = ctx.getSharedPreferences("xiang_apex", Context.MODE_PRIVATE);
    Apexes.INSTANCE.attachPersistence(
        () -> sp.getInt("idx", 0),
        (Integer idx) -> { sp.edit().putInt("idx", idx).apply(); return Unit.INSTANCE; });
  }

  private static void attachMapLibre(Application application, OkHttpClient tiles) {
    try {
      // MapLibre may be absent from the build; probe the class before touching it.
      Class.forName(MAPLIBRE_CLASS);
    } catch (ClassNotFoundException e) {
      // Without MapLibre the tiles client is built but never used.
      return;
    }
    MapLibreBinder.bind(application, tiles);
  }

  /**
   * Keeps MapLibre class linkage lazy, so the outer listener can run on builds without MapLibre.
   */
  private static final class MapLibreBinder {
    static void bind(Application application, OkHttpClient tiles) {
      MapLibre.getInstance(application);
      HttpRequestUtil.setOkHttpClient(tiles);
    }
  }

  /**
   * Logs the first tile host once per process, when debug logging is enabled for the tag.
   */
  private static final class FirstTileHostLogger implements Interceptor {
    private static final String TILE_LABEL = "tiles";
    /**
     * isLoggable is checked first, so the flag is not used up while logging is off. compareAndSet
     * lets only one thread log.
     */
    private final AtomicBoolean logged = new AtomicBoolean(false);

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request req = chain.request();
      if (Log.isLoggable(TAG, Log.DEBUG)
          && TILE_LABEL.equals(Apexes.INSTANCE.labelOf(req.url().host()))
          && logged.compareAndSet(false, true)) {
        Log.d(TAG, "media host=" + req.url().host());
      }
      return chain.proceed(req);
    }
  }
}
