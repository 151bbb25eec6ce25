/*
 * Checks the back stack helpers popBackStackWithPrefix, popBackStackUntilPrefix and
 * popAllBackStacks on a NavHostController used without a NavHost. The stack is built by hand, and
 * the route on top is read after each call.
 */
package com.taldavex.sdk.utils

import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionsKtTest {
    // A back stack of home, b_1, a_1, a_2 (a_2 on top).
    private fun navController() = NavHostController(ApplicationProvider.getApplicationContext()).apply {
        // The graph's composable destinations need ComposeNavigator registered before the graph is
        // set.
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = "home") {
            listOf("home", "b_1", "a_1", "a_2").forEach { composable(it) {} }
        }
        navigate("b_1"); navigate("a_1"); navigate("a_2")
    }

    /**
     * From home, b_1, a_1, a_2, both a_ routes go at once, leaving b_1. With no a_ route on top,
     * the next call still pops one entry, b_1, leaving home.
     */
    @Test
    fun popBackStackWithPrefixPopsTheRoutesWithThePrefixAndAlwaysOne() {
        val nav = navController()
        nav.popBackStackWithPrefix("a_")
        assertEquals("b_1", nav.currentDestination?.route)
        nav.popBackStackWithPrefix("a_")
        assertEquals("home", nav.currentDestination?.route)
    }

    /**
     * Popping until b_ leaves b_1 on top. No c_ route exists, so every entry goes and no
     * destination is left.
     */
    @Test
    fun popBackStackUntilPrefixStopsAtThePrefixOrAnEmptyStack() {
        val nav = navController()
        nav.popBackStackUntilPrefix("b_")
        assertEquals("b_1", nav.currentDestination?.route)
        nav.popBackStackUntilPrefix("c_")
        assertNull(nav.currentDestination)
    }

    @Test
    fun popAllBackStacksEmptiesTheStack() {
        val nav = navController()
        nav.popAllBackStacks()
        assertNull(nav.currentDestination)
    }
}
