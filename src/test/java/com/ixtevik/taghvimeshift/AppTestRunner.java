package com.ixtevik.taghvimeshift;

import java.lang.reflect.Field;
import javax.inject.Inject;
import javax.inject.Named;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric runner that, like the platform, installs the manifest's content providers
 * (androidx.startup.InitializationProvider, which starts WorkManager) before Application.onCreate.
 * Robolectric 4.18 leaves this off by default.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass, defaultInjector()
                .bind(TestEnvironmentSpec.class, new TestEnvironmentSpec(ProvidersEnvironment.class))
                .build());
    }

    /** Loaded inside the Robolectric sandbox. */
    public static class ProvidersEnvironment extends AndroidTestEnvironment {
        @Inject
        public ProvidersEnvironment(
                @Named("runtimeSdk") Sdk runtimeSdk,
                @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders,
                TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
            setInstallContentProviders(true);
        }

        /**
         * The app's process-wide singletons (and WorkManager's) would carry one test's database
         * and context into the next, so they are dropped after every test.
         */
        @Override
        public void resetState() {
            super.resetState();
            for (String[] f : new String[][]{{"com.ixtevik.taghvimeshift.data.AppDatabase", "instance"},
                    {"com.ixtevik.taghvimeshift.events.EventRepository", "instance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}}) {
                try {
                    Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
