/*
 * Stand-in for an ELM327 OBD-II adapter, a device this machine lacks. It reads the command lines
 * the app sends (each ends in '\r') and answers each one as the adapter would, by handing it on to
 * the app's own fake ELM327, DemoTransport, so there is one table of answers. serveTcp() is the
 * Wi-Fi adapter on this machine's loopback address; main() runs it on its own.
 */
package stubs

import com.obtevan.mycarobd.obd.DemoTransport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

class Elm327Adapter {
    private val elm = DemoTransport()
    private val line = ByteArrayOutputStream()

    /** Takes bytes from the app; returns the adapter's reply to each command they complete. */
    fun receive(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (b in bytes) {
            if (b != '\r'.code.toByte()) { line.write(b.toInt()); continue }
            val command = line.toByteArray().also { line.reset() }
            runBlocking { elm.write(command); out.write(elm.incoming.receive()) }
        }
        return out.toByteArray()
    }

    /** Answers what arrives on [input] on [output] until the link closes. */
    fun serve(input: InputStream, output: OutputStream) {
        val buf = ByteArray(256)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                output.write(receive(buf.copyOf(n)))
                output.flush()
            }
        } catch (_: IOException) {
            // the app closed the link
        }
    }

    companion object {
        /** Listens on 127.0.0.1:[port] (0 picks a free one), one adapter per connection. */
        fun serveTcp(port: Int = 0): ServerSocket {
            val server = ServerSocket(port, 4, InetAddress.getLoopbackAddress())
            thread(isDaemon = true, name = "elm327-wifi") {
                while (!server.isClosed) {
                    val socket = try { server.accept() } catch (_: IOException) { break }
                    thread(isDaemon = true) { socket.use { Elm327Adapter().serve(it.getInputStream(), it.getOutputStream()) } }
                }
            }
            return server
        }
    }
}

/** Runs the Wi-Fi stand-in on 127.0.0.1, port 35000 or the first argument, until stopped. */
fun main(args: Array<String>) {
    val server = Elm327Adapter.serveTcp(args.firstOrNull()?.toInt() ?: 35000)
    println("ELM327 stand-in listening on 127.0.0.1:${server.localPort}")
    Thread.currentThread().join()
}
