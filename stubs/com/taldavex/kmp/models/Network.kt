// Stand-in for the relay network and push service the core library uses (not served anywhere): an
// in-process table from address to the local account that holds it. A message sent to such an address
// reaches that account; a notification for an account in the background is kept here as the sealed
// payload a push would carry.
package com.taldavex.kmp.models

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal object Network {
    private val routes = ConcurrentHashMap<String, Account>()
    private val pushes = ConcurrentHashMap<String, MutableList<String>>()

    fun attach(address: String, account: Account) { routes[address] = account }

    fun detach(account: Account) { routes.values.removeIf { it === account } }

    fun find(address: String): Account? = routes[address]

    fun push(address: String, payload: String) { pushes.getOrPut(address) { CopyOnWriteArrayList() }.add(payload) }

    /** The push payloads sent to address so far, oldest first. */
    fun pushesFor(address: String): List<String> = pushes[address]?.toList() ?: emptyList()
}
