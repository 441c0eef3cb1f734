package device

import android.os.Bundle
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for Google Play services at the one place Firebase Messaging talks to it: the
 * cloud-messaging Rpc (IPC to com.google.android.gms). A token request ("registration" with
 * sender, scope "*", appid = FID, ...) is answered the way Play services answers it.
 * Active for every test through robolectric.properties (shadows= + instrumentedPackages=).
 */
@Implements(Rpc::class, isInAndroidSdk = false)
class ShadowGmsRpc {
    @Implementation
    fun send(data: Bundle): Task<Bundle> {
        requests += Bundle(data)
        return Tasks.forResult(Bundle().apply { putString("registration_id", TOKEN) })
    }

    companion object {
        const val TOKEN = "fake-fcm-registration-token"
        @JvmField val requests = java.util.Collections.synchronizedList(mutableListOf<Bundle>())
    }
}
