/*
 * A Robolectric lifecycle plugin, so this hook runs for every test without any test class calling
 * it.
 */
package com.dorrodex.bluecarkey;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's application starts (and so before Robolectric runs its main looper), a device
 * check that the test before left on its way ends and its answer is dropped: it belongs to a page
 * of an environment that is gone.
 */
public class LeftoverChecks implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AppRunner.endDeviceChecks();
    }
}
