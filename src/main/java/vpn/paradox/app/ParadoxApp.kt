package vpn.paradox.app

import android.app.Application
import android.net.ConnectivityManager

/**
 * The app's Application: holds the system services that the background code reaches statically.
 */
class ParadoxApp : Application() {

    /**
     * Set in onCreate; reading it before the Application is created throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var connectivity: ConnectivityManager
    }

    override fun onCreate() {
        super.onCreate()
        connectivity = getSystemService(ConnectivityManager::class.java)!!
    }
}
