/*
 * Holds the OBD app's state in StateFlows: connection status, selected PID ids, latest readings,
 * the supported PID set, a short log and the user's limits, most of them persisted in shared
 * preferences. Every connect entry point goes through start, which cancels any previous session,
 * opens a transport, initialises an Elm327 on it and then runs pollLoop until the link fails or is
 * cancelled. After the first successful connection, a dropped link is retried every three seconds,
 * while a failed first attempt ends in Connection.Failed. Each pollLoop pass reads the raw PIDs
 * that the selection needs, integrates trip distance and fuel, updates a rolling mileage figure
 * and computes derived PIDs. The job and transport fields are shared between the polling coroutine
 * and disconnect, which cancels the one and closes the other.
 */
package com.obtevan.mycarobd

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obtevan.mycarobd.bt.BleTransport
import com.obtevan.mycarobd.bt.ClassicTransport
import com.obtevan.mycarobd.bt.DeviceScanner
import com.obtevan.mycarobd.bt.FoundDevice
import com.obtevan.mycarobd.bt.LinkKind
import com.obtevan.mycarobd.bt.TcpTransport
import com.obtevan.mycarobd.obd.DemoTransport
import com.obtevan.mycarobd.obd.Elm327
import com.obtevan.mycarobd.obd.ObdException
import com.obtevan.mycarobd.obd.ObdTransport
import com.obtevan.mycarobd.obd.Pid
import com.obtevan.mycarobd.obd.Pids
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds the app's state and drives the connect → poll → display loop. */
class ObdViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Declared before _selected and _limits because their initialisers call loadSelection and
     * loadLimits, which read prefs during construction.
     */
    private val prefs = app.getSharedPreferences("obdview", Context.MODE_PRIVATE)

    val scanner = DeviceScanner(app)

    /**
     * Moves through Connecting messages to Live or Failed, and disconnect always sets it back to
     * Idle.
     */
    private val _connection = MutableStateFlow<Connection>(Connection.Idle)
    val connection: StateFlow<Connection> = _connection

    /**
     * PID ids in display order, saved as a comma-joined string by toggle and move.
     */
    private val _selected = MutableStateFlow(loadSelection())
    val selected: StateFlow<List<String>> = _selected

    /**
     * Keyed by PID id, including trip, window and engine-size keys; put replaces the whole map so
     * collectors see a new value.
     */
    private val _readings = MutableStateFlow<Map<String, Reading>>(emptyMap())
    val readings: StateFlow<Map<String, Reading>> = _readings

    private val _supported = MutableStateFlow<Set<Int>>(emptySet())
    val supportedPids: StateFlow<Set<Int>> = _supported

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log

    private val _limits = MutableStateFlow(loadLimits())
    val limits: StateFlow<Limits> = _limits

    /**
     * Set by start and cleared by disconnect or closeTransport; transport is written from the IO
     * coroutine.
     */
    private var job: Job? = null
    private var transport: ObdTransport? = null

    val lastDeviceAddress: String? get() = prefs.getString("last_device", null)

    /**
     * Falls back to a default host:port when nothing is saved, and the setter stores the trimmed
     * text.
     */
    var wifiAddress: String
        get() = prefs.getString("wifi", "192.168.0.10:35000") ?: ""
        set(v) { prefs.edit().putString("wifi", v.trim()).apply() }

    fun setLimits(l: Limits) {
        _limits.value = l
        prefs.edit()
            .putString("max_speed", l.maxSpeed?.toString() ?: "")
            .putString("min_mileage", l.minMileage?.toString() ?: "")
            .putBoolean("speak", l.beep)
            .putString("engine_litres", l.engineLitres.toString())
            .putBoolean("hud", l.hud)
            .putString("rotation", l.rotation.name)
            .putLong("c_speed_ok", l.speedOk)
            .putLong("c_speed_bad", l.speedBad)
            .putLong("c_mileage_ok", l.mileageOk)
            .putLong("c_mileage_bad", l.mileageBad)
            .apply()
    }

    /**
     * Read-modify-write: change receives the current limits, and its result is stored and
     * persisted through setLimits.
     */
    fun update(change: (Limits) -> Limits) {
        setLimits(change(_limits.value))
    }

    private fun loadLimits(): Limits {
        // A missing key or unparsable text gives null, so engineLitres then falls back to 1.0.
        fun dbl(key: String) = prefs.getString(key, "")?.toDoubleOrNull()
        // A saved name that matches no Rotation entry falls back to AUTO.
        val rotation = prefs.getString("rotation", null)
            ?.let { n -> Rotation.entries.firstOrNull { it.name == n } } ?: Rotation.AUTO
        return Limits(
            maxSpeed = dbl("max_speed"),
            minMileage = dbl("min_mileage"),
            beep = prefs.getBoolean("speak", true),
            engineLitres = dbl("engine_litres") ?: 1.0,
            hud = prefs.getBoolean("hud", false),
            rotation = rotation,
            speedOk = prefs.getLong("c_speed_ok", 0xFF00E5A0),
            speedBad = prefs.getLong("c_speed_bad", 0xFFFF5252),
            mileageOk = prefs.getLong("c_mileage_ok", 0xFF00E5A0),
            mileageBad = prefs.getLong("c_mileage_bad", 0xFFFF5252),
        )
    }

    fun toggle(pid: Pid) {
        val list = _selected.value.toMutableList()
        // Adding appends, so a newly selected PID appears last.
        if (pid.id in list) list.remove(pid.id) else list.add(pid.id)
        _selected.value = list
        prefs.edit().putString("selected", list.joinToString(",")).apply()
    }

    /**
     * Swaps the PID with its neighbour, for example [a, b, c] with c moved up gives i=2, j=1 and
     * then [a, c, b].
     */
    fun move(pid: Pid, up: Boolean) {
        val list = _selected.value.toMutableList()
        val i = list.indexOf(pid.id)
        if (i < 0) return
        val j = if (up) i - 1 else i + 1
        // At either end j falls outside the list, so nothing changes and nothing is saved.
        if (j in list.indices) {
            // list[j] is read first, then also stores the old list[i] into slot j, and the value
            // read is assigned to slot i.
            list[i] = list[j].also { list[j] = list[i] }
            _selected.value = list
            prefs.edit().putString("selected", list.joinToString(",")).apply()
        }
    }

    fun connect(found: FoundDevice) {
        // Saved before the connection is tried, so a device that fails to connect is still
        // remembered.
        prefs.edit().putString("last_device", found.address).apply()
        start(found.name) { openTransport(found) }
    }

    fun connectWifi(address: String) {
        wifiAddress = address
        // Without a colon, substringBefore returns the whole text as host and substringAfter
        // returns "35000"; a non-numeric port also becomes 35000.
        val host = address.substringBefore(':').trim()
        val port = address.substringAfter(':', "35000").trim().toIntOrNull() ?: 35000
        start("Wi-Fi $host") {
            // A connect that fails or is cancelled closes its half-open socket.
            TcpTransport(host, port).also { t -> try { t.connect() } catch (e: Exception) { t.close(); throw e } } to LinkKind.WIFI
        }
    }

    fun connectDemo() = start("Demo scanner") { DemoTransport().also { it.connect() } to LinkKind.UNKNOWN }

    /**
     * open runs inside the retry loop, so every reconnect builds a fresh transport.
     */
    private fun start(name: String, open: suspend () -> Pair<ObdTransport, LinkKind>) {
        // Cancels the previous job and closes its transport before a new session starts.
        disconnect()
        job = viewModelScope.launch(Dispatchers.IO) {
            scanner.stopScan()
            _readings.value = emptyMap()
            _log.value = emptyList()
            // Separates a failed first attempt, which gives up, from a drop after a live session,
            // which retries.
            var everConnected = false
            while (isActive) {
                var opened: ObdTransport? = null
                try {
                    _connection.value = Connection.Connecting("Connecting to $name…")
                    val (t, kind) = open()
                    opened = t
                    // Published so that disconnect and closeTransport can close it from outside
                    // the coroutine.
                    transport = t
                    _connection.value = Connection.Connecting("Initialising adapter…")
                    val elm = Elm327(t)
                    elm.init { line -> addLog(line); _connection.value = Connection.Connecting(line) }
                    _supported.value = elm.supportedPids
                    // The last flag marks an adapter that is up while the car has not yet
                    // answered.
                    _connection.value = Connection.Live(name, kind, elm.version, elm.protocol, !elm.carReady)
                    everConnected = true
                    pollLoop(elm, name, kind)
                } catch (ce: CancellationException) {
                    // Cancellation has to escape, or disconnect() would be treated as a dropped
                    // link and retried. A link that opened after disconnect() closed the old one is
                    // closed here.
                    opened?.close()
                    throw ce
                } catch (e: Exception) {
                    closeTransport()
                    // Returns without logging when the job was cancelled while the error was
                    // handled.
                    if (!isActive) return@launch
                    addLog("Error: ${e.message}")
                    // From a live link, treat any drop as recoverable. An engine-off car
                    // also lands here after a few failed reads, so keep retrying; the user
                    // can cancel at any time. Only a failed *first* connection gives up.
                    if (!everConnected) {
                        _connection.value = Connection.Failed(e.message ?: e::class.java.simpleName)
                        return@launch
                    }
                    _connection.value = Connection.Connecting("Link lost (${e.message}). Reconnecting…")
                    // After this pause the loop runs open() again, and pollLoop starts with fresh
                    // trip totals because they are its locals.
                    delay(3000)
                }
            }
        }
    }

    /**
     * Open a transport for [found]: Classic SPP or BLE GATT when its kind is known,
     * otherwise both in turn, paired devices trying Classic first.
     */
    private suspend fun openTransport(found: FoundDevice): Pair<ObdTransport, LinkKind> {
        val app = getApplication<Application>()
        // For example, an unpaired device of unknown kind tries BLE first and then Classic.
        val order = when (found.kind) {
            LinkKind.CLASSIC -> listOf(LinkKind.CLASSIC)
            LinkKind.BLE -> listOf(LinkKind.BLE)
            else -> if (found.paired) listOf(LinkKind.CLASSIC, LinkKind.BLE)
            else listOf(LinkKind.BLE, LinkKind.CLASSIC)
        }
        var lastError: Exception? = null
        for (kind in order) {
            val label = if (kind == LinkKind.CLASSIC) "Bluetooth Classic (SPP)" else "Bluetooth LE"
            _connection.value = Connection.Connecting("Connecting to ${found.name} over $label…")
            addLog("Trying $label")
            val t: ObdTransport = if (kind == LinkKind.CLASSIC) {
                ClassicTransport(found.device)
            } else {
                BleTransport(app, found.device)
            }
            try {
                t.connect()
                addLog("Connected over $label")
                return t to kind
            } catch (ce: CancellationException) {
                t.close()
                throw ce
            } catch (e: Exception) {
                addLog("$label failed: ${e.message}")
                // Each failed transport is closed before the next kind is tried.
                t.close()
                lastError = e
            }
        }
        // Reached only when every kind failed; it carries the last error's message.
        throw ObdException(lastError?.message ?: "Could not connect")
    }

    /**
     * Returns the ids to read from the adapter plus the selected ids; a derived PID is replaced by
     * its needs, and the LinkedHashSets drop duplicates while keeping order, so A together with a
     * derived PID needing A and B gives raw {A, B}.
     */
    private fun wantedIds(): Pair<Set<String>, Set<String>> {
        val selected = LinkedHashSet(_selected.value)
        val raw = LinkedHashSet<String>()
        for (id in selected) {
            val pid = Pids.byId(id) ?: continue
            if (pid.isDerived) raw.addAll(pid.needs) else raw.add(id)
        }
        return raw to selected
    }

    /**
     * Readings whose value is null are left out.
     */
    private fun currentValues(): Map<String, Double> =
        _readings.value.mapNotNull { (k, r) -> r.value?.let { k to it } }.toMap()

    private fun put(id: String, value: Double?) {
        _readings.value = _readings.value + (id to Reading(value, System.currentTimeMillis()))
    }

    private suspend fun pollLoop(elm: Elm327, name: String, kind: LinkKind) {
        // One counter shared by every attempt call in this session, reset to zero by any success.
        var failures = 0
        // A five-second window of km travelled and fuel burned.
        val window = ArrayDeque<Triple<Long, Double, Double>>() // (time, km, litres)
        var windowShownAt = 0L
        var tripKm = 0.0
        var tripLitres = 0.0
        var lastTick = System.currentTimeMillis()
        var lastProbe = 0L

        /** Run one adapter call, tolerating up to five consecutive failures. Returns null on a tolerated failure. */
        suspend fun <T> attempt(block: suspend () -> T?): T? = try {
            val v = block(); failures = 0; v
        } catch (e: ObdException) {
            // Only ObdException is counted; the sixth consecutive failure throws, which ends
            // pollLoop and sends start into its reconnect branch.
            failures++
            if (failures > 5) throw ObdException("Lost contact with the adapter")
            null
        }

        while (coroutineContext.isActive) {
            // Engine off: retry the handshake every few seconds until the ECU answers.
            if (!elm.carReady) {
                val now = System.currentTimeMillis()
                // Probes at most every 4000 ms; lastProbe starts at 0, so the first pass probes at
                // once.
                if (now - lastProbe > 4000) {
                    lastProbe = now
                    // Compared with true because attempt returns null on a tolerated failure.
                    if (attempt { elm.probeCar() } == true) {
                        _supported.value = elm.supportedPids
                        _connection.value = Connection.Live(name, kind, elm.version, elm.protocol, false)
                        addLog("Car answered, protocol ${elm.protocol}")
                    }
                }
            }

            val (raw, selected) = wantedIds()
            // With nothing selected, the loop idles for 300 ms instead of spinning.
            if (raw.isEmpty()) { delay(300); continue }

            for (id in raw) {
                if (!coroutineContext.isActive) return
                val pid = Pids.byId(id) ?: continue
                val byte = pid.pidByte
                if (byte != null) {
                    // Ids without a pidByte are read even while the car is not ready.
                    if (!elm.carReady) continue
                    // Skip only when the ECU positively reported the PID unsupported.
                    val sup = elm.supportedPids
                    // An empty supported set is treated as unknown, so every PID is read.
                    if (sup.isNotEmpty() && byte !in sup) continue
                }
                // A failed read stores a null value with a fresh timestamp.
                put(id, attempt { elm.read(pid) })
            }

            // Trip and fuel integration over the actual elapsed time; gaps of 36 s or
            // more are not integrated.
            val now = System.currentTimeMillis()
            // Elapsed hours since the last pass; for example, 500 ms gives about 0.000139 h, which
            // at 60 km/h adds about 0.0083 km.
            val dtH = (now - lastTick) / 3_600_000.0
            lastTick = now
            // The engine size comes from the limits, so the fuel-rate calculation can use it.
            val values = currentValues() + (Pids.ENGINE_LITRES to _limits.value.engineLitres)
            if (dtH < 0.01) {
                values[Pids.SPEED.id]?.let { tripKm += it * dtH }
                Pids.fuelLitresPerHour(values)?.let { tripLitres += it * dtH }
            }

            // Live mileage: km covered and fuel used over the last window, from the same
            // speed and engine rate as the trip figures, so the two always agree.
            if (dtH < 0.01) {
                val speed = values[Pids.SPEED.id]
                val litresPerHour = Pids.fuelLitresPerHour(values)
                if (speed != null && litresPerHour != null) {
                    // Stores the km and litres covered during this tick, not rates.
                    window.addLast(Triple(now, speed * dtH, litresPerHour * dtH))
                }
            } else {
                window.clear() // long gap: do not bridge it with a made-up rate
            }
            // Drops entries older than WINDOW_SECONDS from the front.
            while (window.isNotEmpty() && now - window.first().first > Pids.WINDOW_SECONDS * 1000L) {
                window.removeFirst()
            }
            // Update at most once a second, from the full window.
            if (now - windowShownAt >= 1000) {
                windowShownAt = now
                val km = window.sumOf { it.second }
                val litres = window.sumOf { it.third }
                // Span from the oldest entry to now, with 1e-9 added so a zero span cannot divide
                // by zero; for example, 0.083 km over 5 s gives about 60 km/h, above the 2.0
                // threshold.
                val hours = if (window.isEmpty()) 0.0 else ((now - window.first().first) / 3_600_000.0) + 1e-9
                val kmpl = when {
                    window.size < 2 -> null // need a little history before trusting it
                    km / hours < 2.0 -> null // not actually moving, mileage is meaningless
                    litres <= 0.0 -> 99.9 // fuel cut off, best economy there is
                    else -> (km / litres).coerceAtMost(99.9)
                }
                put(Pids.WINDOW_KMPL, kmpl)
            }
            // Trip totals cover only the current pollLoop run and are published on every pass.
            put(Pids.TRIP_KM, tripKm)
            put(Pids.TRIP_LITRES, tripLitres)
            put(Pids.ENGINE_LITRES, _limits.value.engineLitres)

            // Taken after the raw and trip puts, so derived PIDs see this pass's values.
            val merged = currentValues()
            for (id in selected) {
                val pid = Pids.byId(id) ?: continue
                if (pid.isDerived) put(id, pid.derive?.invoke(merged))
            }

            // While the car is not ready, PID reads are skipped, so this pause keeps the loop from
            // spinning.
            if (!elm.carReady) delay(500)
        }
    }

    fun disconnect() {
        // Cancellation reaches start's CancellationException handler, which closes any link opened
        // late.
        job?.cancel()
        job = null
        closeTransport()
        _connection.value = Connection.Idle
    }

    private fun closeTransport() {
        // Close errors are ignored, and the field is cleared either way.
        try {
            transport?.close()
        } catch (e: Exception) {
        }
        transport = null
    }

    private fun addLog(line: String) {
        // Keeps only the last 50 lines, and lines starting with "Error" are also passed to
        // CrashGuard.
        _log.value = (_log.value + line).takeLast(50)
        if (line.startsWith("Error")) CrashGuard.append(getApplication<Application>(), "ERROR", line)
    }

    private fun loadSelection(): List<String> {
        val saved = prefs.getString("selected", null)
        // Unknown ids are dropped from the saved list, and the default selection is used only when
        // no list has been saved.
        return if (saved != null) saved.split(",").filter { Pids.byId(it) != null } else Pids.DEFAULT_SELECTION
    }

    /**
     * Ends any session and releases the scanner when the ViewModel is destroyed.
     */
    override fun onCleared() {
        disconnect()
        scanner.release()
    }
}
