/*
 * Bridges an ad SDK into React Native as the module "Obleno", turning SDK callbacks into
 * JavaScript device events. initialize must run first: it stores the config and initializes the
 * SDK. It also sets up the ad-break (AFR) config, builds the player on the main looper and creates
 * the stream manager with its listener. Until then the null-checked fields make play, stop and
 * decorateURL do nothing. decorateURL relies on the stream listener writing decoratedURL from
 * another callback. The preroll path goes from requestOblenoPrerollAd through the fetched request
 * to handleResponse, which prepares the AdManager that adListener then watches.
 */
package com.reactlibrary

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.obleno.core.adFetcher.OblenoAdRequest
import com.obleno.core.adFetcher.OblenoAdZone
import com.obleno.core.streaming.OblenoAdStreamManager
import com.obleno.core.streaming.AfrConfig
import com.obleno.sdk.OblenoSDK
import com.obleno.streamingsample.ExternalAdPlayer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.awaitility.kotlin.await
import org.awaitility.kotlin.untilNotNull

class OblenoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Created only in initialize and replaced on each later call; the stream listener is attached to
   * each new instance.
   */
  private var streamManager: OblenoAdStreamManager? = null
  private var externalAdPlayer: ExternalAdPlayer? = null
  /**
   * Shared between the stream listener, which writes it, and decorateURL, which resets it to null
   * and then polls until it is set.
   */
  private var decoratedURL: Uri? = null
  private var config: ReadableMap? = null
  private var adManager: AdManager? = null
  private var adRequestConnection: AdRequestConnection? = null

  override fun getName(): String {
      return "Obleno"
  }

  /**
   * Each callback sends an "OblenoEvent" whose "action" names the callback, plus the URL, manager
   * text or error text that the callback received.
   */
  private val listener: AdStreamManager.Listener = object : AdStreamManager.Listener {
    override fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri) {
      // Storing the URL is what ends the wait in decorateURL; the stop right after halts the
      // stream once the decorated URL is known.
      decoratedURL = url;
      streamManager?.stop()
      val map = Arguments.createMap()
      map.putString("action", "willStartPlaying");
      map.putString("url", url.toString());
      sendEvent("OblenoEvent", map)
    }

    override fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri) {
      Log.d("did finish", url.toString())
	    val map = Arguments.createMap()
	    map.putString("action", "didFinishPlaying");
	    map.putString("url", url.toString());
	    sendEvent("OblenoEvent", map)
    }

    override fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {
      Log.d("did pause", url.toString())
	    val map = Arguments.createMap()
	    map.putString("action", "didPausePlaying");
	    map.putString("url", url.toString());
      sendEvent("OblenoEvent", map)
    }

    override fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {
    	Log.d("did resume", url.toString())
	    val map = Arguments.createMap()
	    map.putString("action", "didResumePlaying");
	    map.putString("url", url.toString());
      sendEvent("OblenoEvent", map)
    }

    override fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) {
      val map = Arguments.createMap()
	    map.putString("action", "adBreakStarted");
	    map.putString("manager", adBaseManager.toString());
      sendEvent("OblenoEvent", map)
    }

    override fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) {
      // Two events go out here: a bare "adEnded" and the usual OblenoEvent.
      sendEvent("adEnded", Arguments.createMap())

      val map = Arguments.createMap()
	    map.putString("action", "adBreakEnded");
	    map.putString("manager", adBaseManager.toString());
      sendEvent("OblenoEvent", map)
    }

    override fun onError(adStreamManager: AdStreamManager, error: Error) {
      val map = Arguments.createMap()
	    map.putString("action", "error");
	    map.putString("error", error.toString());
	    sendEvent("OblenoEvent", map)
    }

    // The nested "metadata" map holds just the one key/value pair from this item, under the item's
    // own key.
    override fun onMetadataChanged(adStreamManager: AdStreamManager, metadataItem: AdPlayer.MetadataItem) {
      val map = Arguments.createMap()
      val metadata = Arguments.createMap()
      metadata.putString(metadataItem.key, metadataItem.value)
      map.putMap("metadata", metadata)
      map.putString("action", "metadataChanged")
      sendEvent("OblenoEvent", map)
    }
  }


  /**
   * Only two event cases produce output: Initialized sends a "preroll" action with the ad's media
   * URL, and ReadyForPlay with an empty ad list sends an error. All other event types are ignored.
   */
  private val adListener = object : AdManagerListener {
    override fun onEventReceived(adManager: AdManager, event: AdEvent) {
      if (event.type == AdEvent.Type.State.Initialized) {
        val map = Arguments.createMap()
          .apply {
            putString("action", "preroll")
            // With no ad on the event, the media URL is put as null rather than skipped.
            putString("mediaUrl", event.ad?.mediaUrlString)
          }

        sendEvent("OblenoEvent", map)
      } else if (event.type == AdEvent.Type.State.ReadyForPlay && adManager.getAds().size == 0) {
        val map = Arguments.createMap()
	        .apply {
	        	putString("action", "error")
	        	putString("error", "no preroll ad flighted")
	        }

	    sendEvent("OblenoEvent", map)
      }
    }

    override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {
    	val map = Arguments.createMap()
	    map.putString("action", "error");
	    map.putString("error", error.toString());
	    sendEvent("OblenoEvent", map)
    }
  }

  /**
   * An error and a manager are handled independently, so both can fire in one call. In that case
   * the error event goes out and the manager is still configured and prepared. When both are null
   * nothing happens.
   */
  internal fun handleResponse(error: Error?, manager: AdManager?) {
    if (error != null) {
      error.message?.let {
        Log.d("RequestError", it) }

      val map = Arguments.createMap()
      map.putString("action", "error");
      map.putString("error", error.toString());
      sendEvent("OblenoEvent", map)
    }

    if (manager != null) {
      adManager = manager
      val settings = AdManagerSettings.Builder().videoViewId(1).build()
      adManager?.adManagerSettings = settings
      adManager?.setListener(adListener)
      // prepare is called after the listener is set, so the Initialized and ReadyForPlay events
      // can reach adListener.
      adManager?.prepare()

    }
  }

  @ReactMethod
  fun onDestroy() {
    OblenoSDK.cleanup()
  }

  @ReactMethod
  fun playerMetadata(key: String?, value: String?, callback: Callback) {
    callback.invoke(Arguments.createMap())
  }

  @ReactMethod
  fun requestOblenoPrerollAd() {
    // Reads the server and the "preroll" zone from the map stored by initialize. The request is
    // built asynchronously, and its result is cast to AdRequest before fetching.
    val zones = config?.getMap("zones")
    OblenoAdRequest.Builder()
            .withServer(config?.getString("server").toString())
            .withZones(
              setOf(
                OblenoAdZone(
                  zones?.getString("preroll").toString()
                )
              )
            )
            .build { result ->
              adRequestConnection = AdRequestConnection(result as AdRequest)
              // The fetch answers through handleResponse, which emits errors and takes over the
              // returned AdManager.
              adRequestConnection?.requestAds { manager, error ->
                handleResponse(error, manager) }
            }
  }

  @ReactMethod
  fun play(url: String) {
    // The player is muted, then the stream is started and stopped at once; a decorated URL reaches
    // decoratedURL only through willStartPlayingUrl.
    externalAdPlayer?.volume = 0f
    streamManager?.play(url)
    streamManager?.stop()
  }

  @ReactMethod
  fun decorateURL(url: String, callback: Callback) {
    // Clearing first makes the wait below end only on a URL produced by this call, not one left
    // from an earlier call.
    decoratedURL = null;
    this.play(url)
    // Blocks until the stream listener reports the decorated URL
    await untilNotNull { decoratedURL };
    // If no URL arrives, Awaitility's default timeout throws and the callback is never invoked.
    callback.invoke(decoratedURL.toString())
  }

  @ReactMethod
  fun stop() {
    streamManager?.stop();
  }

  @ReactMethod
  fun initialize(data: ReadableMap, callback: Callback) {
    // Kept for requestOblenoPrerollAd, which reads the server and zones from it later.
    config = data;
    // Posted to the UI thread and not awaited, so the steps below can run before SDK
    // initialization finishes.
    UiThreadUtil.runOnUiThread {
      OblenoSDK.initialize(reactContext);    
    }

    val zones = data.getMap("zones");
    // Uses plain HTTP with the configured server and the "adbreak" zone; a missing server or zone
    // becomes an empty string.
    OblenoSDK.setAfrConfig(
      AfrConfig(
        OblenoAdRequest.HttpProtocol.HTTP,
        data.getString("server") ?: "",
        "www/delivery/afr.php",
        zones?.getString("adbreak") ?: ""
      )
    );
    // The player is built on the main looper while this thread waits for it. initialize must
    // therefore not run on the main thread, or the posted block never runs. A player from an
    // earlier call is dropped first, so the wait below ends only on the new one.
    externalAdPlayer = null
    Handler(Looper.getMainLooper()).post {   
      externalAdPlayer = ExternalAdPlayer(reactContext)
    }

    // Wait until the player has been created on the main thread
    await untilNotNull { externalAdPlayer };
    
    val settingsBuilder = AdManagerStreamingSettings.Builder()
    externalAdPlayer?.apply {
      settingsBuilder.adPlayerInstance(this)
    }

    // Built only after the player exists, so the settings always carry the player instance created
    // by this call.
    streamManager = OblenoAdStreamManager(settingsBuilder.build())
    streamManager?.addListener(listener)
    val map = Arguments.createMap()
	    map.putBoolean("isReady", true);
	    // Reports readiness only after the stream manager and its listener are in place.
	    callback.invoke(map)
  }

  /**
   * Every event goes through the React device event emitter; the names used are "OblenoEvent" and
   * the bare "adEnded".
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }
}
