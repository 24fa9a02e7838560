/*
 * Sets up the process before any React code runs. onCreate enables WebRTC's media projection
 * service option, initializes CallLogBuffer, creates the notification channels and only then loads
 * React Native. The React host is built lazily on first access from the autolinked packages, with
 * the app's own native packages appended after them. Channel ids come from CallNotifications, and
 * names and descriptions are read through a localized context.
 */
package me.bridadex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.oney.WebRTCModule.WebRTCModuleOptions

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost
        get() = super.reactNativeHost

    /**
     * Evaluated once, on first access, so the package list is fixed at that point.
     */
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).packages
        // Собственные нативные пакеты приложения.
        packages.add(NodeBridgePackage())
        packages.add(CallBridgePackage())
        packages.add(MessageNotifierPackage())
        packages.add(BridadexFrameCryptorPackage())
        packages.add(AppUpdaterPackage())
        packages.add(LocaleBridgePackage())
        packages.add(BridadexSpeechPackage())
        packages.add(SecureScreenPackage())
        packages.add(CallRecorderPackage())
        DefaultReactHost.getDefaultReactHost(applicationContext, packages)
    }

    override fun onCreate() {
        super.onCreate()
        // Foreground-service для media projection (демонстрация экрана).
        WebRTCModuleOptions.getInstance().enableMediaProjectionService = true

        // CallLogBuffer is initialized and the channels exist before React Native loads, so native
        // modules created afterwards can log and find these channel ids in place.
        CallLogBuffer.initialize(applicationContext)
        createNotificationChannels()
        ReactNativeApplicationEntryPoint.loadReactNative(this)
    }

    /**
    * Создаёт каналы уведомлений: входящие звонки, текущий звонок и сообщения.
    * Имя/описание — на языке приложения.
    */
    private fun createNotificationChannels() {
        // Notification channels exist only from API 26; below that nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Локализованный контекст для имён и описаний каналов.
        val ctx = AppLocale.localized(this)

        // Входящие звонки: высокая важность, рингтон, вибрация.
        val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val callsChannel = NotificationChannel(
            CallNotifications.CALLS_CHANNEL_ID,
            ctx.getString(R.string.notification_channel_calls),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = ctx.getString(R.string.notification_channel_calls_description)
            enableVibration(true)
            // The pattern alternates wait and vibrate in milliseconds: start at once, vibrate 500,
            // pause 500, vibrate 500.
            vibrationPattern = longArrayOf(0L, 500L, 500L, 500L)
            enableLights(true)
            // Public visibility shows the full notification on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(defaultUri, audioAttributes)
            setShowBadge(false)
            // Обход «Не беспокоить» — только при выданном доступе к политике уведомлений.
            if (manager.isNotificationPolicyAccessGranted) {
                setBypassDnd(true)
            }
        }

        // Once a channel exists, Android keeps its importance, sound and vibration on later calls
        // with the same id and updates only name and description. Changes here therefore reach
        // existing installs only under a new id or after the channel is deleted.
        manager.createNotificationChannel(callsChannel)

        // Тихий канал для уведомления о текущем звонке.
        val ongoingChannel = NotificationChannel(
            CallNotifications.ONGOING_CHANNEL_ID,
            ctx.getString(R.string.notification_channel_ongoing),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = ctx.getString(R.string.notification_channel_ongoing_description)
            setShowBadge(false)
        }
        manager.createNotificationChannel(ongoingChannel)

        // Канал сообщений с обычной важностью.
        val messagesChannel = NotificationChannel(
            CallNotifications.MESSENGER_CHANNEL_ID,
            ctx.getString(R.string.notification_channel_messages),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = ctx.getString(R.string.notification_channel_messages_description)
        }
        manager.createNotificationChannel(messagesChannel)
    }
}
