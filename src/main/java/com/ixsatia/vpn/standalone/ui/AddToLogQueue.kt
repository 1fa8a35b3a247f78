package com.ixsatia.vpn.standalone.ui

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The queue is unbounded and lock-free, so any thread can append without losing entries.
 */
internal class AddToLogQueue(private val logQueue: ConcurrentLinkedQueue<String>) : Function1<String, Unit>{
  override fun invoke(log: String) {
    logQueue.add(log)
  }

}
