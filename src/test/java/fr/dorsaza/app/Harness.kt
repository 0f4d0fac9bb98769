package fr.dorsaza.app

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource

/** The application of the running test. */
val app: FinanceApp get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric makes a new Application for each test, but two AndroidX singletons outlive it in the same JVM:
 * the default ViewModel factory (which would hand the previous test's Application to MainViewModel) and
 * WorkManager (FinanceApp.onCreate runs before this rule, so what it enqueues lands in the previous instance).
 * Clears the first and gives the second a test instance on this Application. Closes the activities that
 * [launchMain] started. Put it before the Compose rule: `@get:Rule(order = 0) val fresh = FreshApp()`.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun after() {
        launched.forEach { runCatching { it.close() } }
        launched.clear()
    }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts MainActivity as the launcher does, or with the given intent (a share, for instance). */
fun launchMain(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityScenario<MainActivity> =
    ActivityScenario.launch<MainActivity>(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).also { launched += it }
