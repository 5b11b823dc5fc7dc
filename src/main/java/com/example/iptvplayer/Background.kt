package com.example.iptvplayer

import android.os.Process
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

// Dedicated background dispatcher for heavy work, kept separate from Dispatchers.IO.
// Four daemon threads run at a lowered thread priority (5).
val heavyWork: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(4) { r ->
    Thread {
        // setThreadPriority may throw; a failure just leaves the default priority
        runCatching { Process.setThreadPriority(5) }
        // The priority is set inside the thread, since setThreadPriority(int) acts on the calling
        // thread.
        r.run()
    }.apply {
        // Daemon threads do not keep the JVM from exiting.
        isDaemon = true
        name = "streambox-heavy"
    }
}.asCoroutineDispatcher()
