// Stand-in for the device's main loop: a JUnit runner that runs tests and the example under
// Robolectric, with a nested Looper.loop() on the main thread behaving as on a device (real time
// passes, and an exception thrown by a handler reaches the caller of loop()). Each test starts
// with fresh devices: the @Resetter of every stand-in in shadows= runs before it.
package stubs;

import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Robolectric resets only its own shadows. */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Config config = ((RobolectricFrameworkMethod) method).getConfiguration().get(Config.class);
        for (Class<?> shadow : config.shadows()) {
            for (Method m : sandbox.bootstrappedClass(shadow).getDeclaredMethods()) {
                if (m.isAnnotationPresent(Resetter.class)) {
                    m.invoke(null);
                }
            }
        }
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        Collection<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new LoopInterceptor());
        return all;
    }

    public static class LoopInterceptor extends Interceptor {
        private static final long STEP_MS = 10;

        public LoopInterceptor() {
            super(new MethodRef("android.os.Looper", "loop"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                loop();
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(LoopInterceptor.class, "loop", type);
        }

        /** Runs the main looper with a moving clock until a handler throws. */
        public static void loop() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Looper.loop();
                return;
            }
            while (true) {
                ShadowLooper.shadowMainLooper().idle();
                try {
                    Thread.sleep(STEP_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends this loop with an IllegalStateException. Android's
                    // Looper.loop does not react to Thread.interrupt.
                    throw new IllegalStateException(e);
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MS));
            }
        }
    }
}
