// TestHosts — starts the stand-ins for what a device and the network would provide (the Android
// Keystore, GitHub) before the app is launched under Robolectric: installs FakeAndroidKeyStore, starts a
// FakeGitHub and points the app at it through the system property "ban.github.api".
package fr.dorsaza.stubs

object TestHosts {
    const val TOKEN = "jeton-de-test"

    /** Call from inside a test (the Robolectric sandbox); close the returned server when done. */
    fun start(token: String = TOKEN): FakeGitHub {
        FakeAndroidKeyStore.install()
        val github = FakeGitHub(token).start()
        System.setProperty("ban.github.api", github.baseUrl)
        return github
    }
}
