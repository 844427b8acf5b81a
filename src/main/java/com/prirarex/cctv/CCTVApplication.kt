/*
 * Holds process-wide setup and persisted settings for the app. On start it stores itself in a
 * static instance, opens one private preferences file, initializes the WebRTC peer connection
 * factory and registers two notification channels. Every getter and setter below reads and writes
 * that same preferences object, so onCreate must have run before any of them is called, or the
 * lateinit prefs throws. The device identifier, session fields, PIN and biometrics flag sit beside
 * the server URLs, which are either a fixed IP pair or a domain pair chosen by setServerMode.
 */
package com.prirarex.cctv

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import org.webrtc.PeerConnectionFactory

class CCTVApplication : Application() {

    companion object {
        const val CHANNEL_SERVICE_ID = "cctv_camera_service"
        const val CHANNEL_ALERT_ID = "cctv_alerts"

        const val DEFAULT_API_IP = "https://203.0.113.10:4000/"
        const val DEFAULT_SIGNALING_IP = "wss://203.0.113.10:3000"
        const val DOMAIN_API = "https://api.cctv-host.example/"
        const val DOMAIN_SIGNALING = "wss://signal.cctv-host.example/ws"

        private const val KEY_DEVICE_ID = "pref_device_id"
        private const val KEY_AUTH_TOKEN = "pref_auth_token"
        private const val KEY_USER_EMAIL = "pref_user_email"
        private const val KEY_API_URL = "pref_api_url"
        private const val KEY_SIGNALING_URL = "pref_signaling_url"
        private const val KEY_PIN_CODE = "pref_pin_code"
        private const val KEY_BIOMETRICS_ENABLED = "pref_biometrics_enabled"

        /**
         * Assigned in onCreate; reading it before the application object is created throws because
         * it is lateinit.
         */
        lateinit var instance: CCTVApplication
            private set
    }

    lateinit var prefs: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE)
        initWebRTC()
        createNotificationChannels()
    }

    private fun initWebRTC() {
        val options = PeerConnectionFactory.InitializationOptions.builder(this)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        // WebRTC requires this global initialization before any PeerConnectionFactory can be
        // built, so it runs once here at process start.
        PeerConnectionFactory.initialize(options)
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26, so on older versions this method registers
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Low importance keeps the ongoing service notification quiet, while the alert channel
            // below is high importance and vibrates so alerts stand out.
            val serviceChannel = NotificationChannel(
                CHANNEL_SERVICE_ID,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.channel_desc)
                setShowBadge(false)
            }

            val alertChannel = NotificationChannel(
                CHANNEL_ALERT_ID,
                getString(R.string.alert_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = getString(R.string.alert_channel_desc)
                enableVibration(true)
                setShowBadge(true)
            }

            manager.createNotificationChannel(serviceChannel)
            manager.createNotificationChannel(alertChannel)
        }
    }

    // --- Auth & Identifiers ---
    fun getCctvDeviceId(): String {
        // The identifier is created on the first call and then persisted, so later calls and
        // launches return the same value until app data is cleared.
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    fun getAuthToken(): String? = prefs.getString(KEY_AUTH_TOKEN, null)
    fun setAuthToken(token: String?) { prefs.edit().putString(KEY_AUTH_TOKEN, token).apply() }

    fun getUserEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)
    fun setUserEmail(email: String?) { prefs.edit().putString(KEY_USER_EMAIL, email).apply() }

    fun getPinCode(): String? = prefs.getString(KEY_PIN_CODE, null)
    fun setPinCode(pin: String?) { prefs.edit().putString(KEY_PIN_CODE, pin).apply() }
    /**
     * An empty stored PIN counts as no PIN, the same as a missing one.
     */
    fun hasPinCode(): Boolean = !getPinCode().isNullOrEmpty()

    /**
     * Defaults to true when the user has never changed the setting.
     */
    fun isBiometricsEnabled(): Boolean = prefs.getBoolean(KEY_BIOMETRICS_ENABLED, true)
    fun setBiometricsEnabled(enabled: Boolean) { prefs.edit().putBoolean(KEY_BIOMETRICS_ENABLED, enabled).apply() }

    /**
     * Logging out removes only the token, email and PIN, so the device ID, biometrics flag and
     * server URLs stay as they are.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_PIN_CODE)
            .apply()
    }

    // --- Dynamic server URLs ---
    fun getApiBaseUrl(): String = prefs.getString(KEY_API_URL, DEFAULT_API_IP) ?: DEFAULT_API_IP
    fun setApiBaseUrl(url: String) {
        val slashUrl = if (url.endsWith("/")) url else "$url/"
        prefs.edit().putString(KEY_API_URL, slashUrl).apply()
    }

    /**
     * A stored value equal to the old domain without the "/ws" path is rewritten and persisted
     * with that path, so the migration runs only once per stored value.
     */
    fun getSignalingUrl(): String {
        val url = prefs.getString(KEY_SIGNALING_URL, DEFAULT_SIGNALING_IP) ?: DEFAULT_SIGNALING_IP
        // Автоматическая миграция старых пользователей
        if (url == "wss://signal.cctv-host.example") {
            setSignalingUrl("wss://signal.cctv-host.example/ws")
            return "wss://signal.cctv-host.example/ws"
        }
        return url
    }
    fun setSignalingUrl(url: String) { prefs.edit().putString(KEY_SIGNALING_URL, url).apply() }

    /**
     * Always sets both URLs together so the API and signaling servers never point at different
     * modes.
     */
    fun setServerMode(useDomain: Boolean) {
        if (useDomain) {
            setApiBaseUrl(DOMAIN_API)
            setSignalingUrl(DOMAIN_SIGNALING)
        } else {
            setApiBaseUrl(DEFAULT_API_IP)
            setSignalingUrl(DEFAULT_SIGNALING_IP)
        }
    }
}
