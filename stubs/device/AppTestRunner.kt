package device

import org.conscrypt.Conscrypt
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Starts the app under Robolectric the way a device does (stand-in host, used by the tests and by
 * the README's start command): the manifest's <provider>s (FirebaseInitProvider) are created
 * before CargoLoop.onCreate, the in-memory "AndroidKeyStore" (FakeAndroidKeyStore) is installed
 * for each test, and the backend stand-in (stubs/backend) runs on 127.0.0.1:44381 once per JVM,
 * reloaded from its seed file before each test. The backend classes stay outside the sandbox, so
 * tests see the same server state. DeviceHttp makes the JDK's https connections accept a POST body
 * as Android's do.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("backend.").build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        backend.Backend.reload()
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        sandbox.bootstrappedClass<Any>(FakeAndroidKeyStore::class.java).getMethod("install").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    companion object {
        init {
            // Server TLS by Conscrypt: Robolectric puts Conscrypt first in java.security.Security,
            // after which the JDK's own TLS cannot initialise in this JVM.
            backend.Backend.start(44381, Conscrypt.newProvider())
            DeviceHttp.install()
        }
    }
}
