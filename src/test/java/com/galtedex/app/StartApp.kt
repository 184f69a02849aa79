package com.galtedex.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (README): `mvn test -Dtest=StartApp`. Starts the stand-ins, launches MainActivity
 * under Robolectric like a first run and prints what each screen shows.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = appRule()

    private fun show(stage: String) {
        rule.waitForIdle()
        println("== $stage\n" + rule.screenText().joinToString(" | "))
    }

    @Test
    fun start() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(600)
        show("brand splash")
        rule.mainClock.autoAdvance = true
        rule.waitForText("同意并继续")
        show("privacy gate")
        rule.clickText("同意并继续")
        rule.waitForText("搜索影视")
        rule.waitUntil(15_000) { rule.screenText().size > 20 }
        show("home")
    }
}
