/*
 * A config section that can have a RemoteConfig, which it asks for keys it does not hold. The
 * provider can be set at any time and is read once per lookup, so each lookup sees either the old
 * provider or the new one.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.ContextReference;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A config section that can fall back on a remote configuration for the keys it does not hold.
 */
public class ConfigStore extends ConfigSection {

    private volatile RemoteConfig fallbackProvider;

    public ConfigStore() {
    }

    public ConfigStore(ErrorReporter errorReporter, ScheduledExecutorService executorService, ContextReference contextRef) {
    }

    /**
     * From now on, keys this store does not hold are read from the provider.
     */
    public void setFallbackProvider(RemoteConfig fallbackProvider) throws FallbackProviderException {
        // Refusing itself keeps get from calling back into this same store.
        if (fallbackProvider == this) {
            throw new FallbackProviderException("A config store cannot fall back on itself");
        }
        this.fallbackProvider = fallbackProvider;
    }

    @Override
    public <T> T get(String key, T defaultValue) {
        RemoteConfig fallback = this.fallbackProvider;
        // A key held here is answered locally even when its value is null, which yields the
        // default. Only absent keys go to the fallback.
        if (!configValues.containsKey(key) && fallback != null) {
            return fallback.get(key, defaultValue);
        }
        return super.get(key, defaultValue);
    }

    public static class FallbackProviderException extends Exception {
        public FallbackProviderException(String message) {
            super(message);
        }
    }
}
