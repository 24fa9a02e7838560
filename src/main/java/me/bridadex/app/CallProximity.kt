/*
 * Turns the screen off while the proximity sensor reads near, using a proximity screen-off wake
 * lock, and turns it back on when the reading goes far. setEnabled registers or unregisters the
 * sensor listener, the listener acquires or releases the lock, and stop disables everything and
 * drops the lock. Each step is logged to CallLogBuffer under PROX.
 */
package me.bridadex.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager

/**
 * Proximity-Wake-Lock: schaltet den Bildschirm aus, solange der Näherungssensor ein nahes
 * Objekt meldet (z. B. das Ohr während des Telefonierens), und gibt ihn sonst wieder frei.
 */
class CallProximity(context: Context) {
  private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val sensor = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)
  private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
  private var wakeLock: PowerManager.WakeLock? = null
  private var enabled = false
  private var registered = false

  private val listener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      if (!enabled) return
      val value = event.values.firstOrNull() ?: return
      // A reading below the sensor's maximum range counts as near; for a sensor reporting 0 or 5
      // with range 5, 0 is near and 5 is far.
      val near = value < event.sensor.maximumRange
      CallLogBuffer.add("PROX", "near=$near value=$value")
      if (near) acquire() else release()
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
  }

  fun setEnabled(on: Boolean) {
    CallLogBuffer.add("PROX", "setEnabled($on) sensor=${sensor != null}")
    // Repeated calls with the same value are only logged, so the listener is never registered
    // twice.
    if (enabled == on) return
    enabled = on
    if (!on) {
      if (registered) {
        sensors.unregisterListener(listener)
        registered = false
      }
      release()
      return
    }
    val s = sensor
    if (s != null && !registered) {
      // If registration fails this stays false, so a later disable skips unregistering.
      registered = sensors.registerListener(listener, s, SensorManager.SENSOR_DELAY_NORMAL)
    }
  }

  private fun acquire() {
    if (wakeLock == null) {
      @Suppress("DEPRECATION")
      wakeLock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "bridadex:call-proximity").apply {
        setReferenceCounted(false)
      }
    }
    val wl = wakeLock ?: return
    if (!wl.isHeld) {
      // The one-hour timeout (3,600,000 ms) frees the lock even if release is never reached.
      wl.acquire(60 * 60 * 1000L)
      CallLogBuffer.add("PROX", "screenOff acquire")
    }
  }

  private fun release() {
    val wl = wakeLock ?: return
    if (wl.isHeld) {
      wl.release()
      CallLogBuffer.add("PROX", "screenOff release")
    }
  }

  fun stop() {
    setEnabled(false)
    // setEnabled returns early when already disabled, so this release covers a lock still held in
    // that case.
    release()
    wakeLock = null
  }
}
