package installations

import android.content.Context
import java.io.File

/** The app installation's id, kept by [idStore]. */
class InstallationsClient(@JvmField val idStore: IdStore)

/** Keeps the installation data of the app [key] in a file under filesDir. */
class IdStore(private val context: Context, private val key: String) {
    fun dataFile() = File(context.filesDir, "PersistedInstallation.$key.json")
}
