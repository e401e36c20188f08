/*
 * Binder that answers the widget's provider calls from fields the test sets: join and leave keep a
 * set of client tokens, listeners are kept per token, requestData posts the current model to that
 * token's listeners on the main looper, and changeSettings calls every listener at once on the
 * caller's thread.
 */
package com.brinedor.weather.appwidget;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the main weather app's provider, the binder of its service
 * com.brinedor.weather.appwidget.WeatherRemoteService, which is another program and can't be had
 * here. It serves only what its caller hands it: a config, a weather model and a minimum version.
 */
public class MainAppProvider extends IWeatherProviderService.Stub {
    private final Set<IBinder> clients = new HashSet<>();
    private final Map<IBinder, List<IWeatherDataListener>> listeners = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private WeatherConfig config;
    private WeatherSetModel model;
    private final int supportMiniVersion;

    public MainAppProvider(WeatherConfig config, WeatherSetModel model, int supportMiniVersion) {
        this.config = config;
        this.model = model;
        this.supportMiniVersion = supportMiniVersion;
    }

    public boolean isJoined(IBinder token) {
        return clients.contains(token);
    }

    public int listenerCount(IBinder token) {
        List<IWeatherDataListener> registered = listeners.get(token);
        return registered == null ? 0 : registered.size();
    }

    public void setModel(WeatherSetModel model) {
        this.model = model;
    }

    /**
     * The main app's settings were changed: every registered listener is told.
     */
    public void changeSettings(WeatherConfig config, int changedFlag) throws RemoteException {
        this.config = config;
        for (List<IWeatherDataListener> registered : listeners.values()) {
            for (IWeatherDataListener listener : new ArrayList<>(registered)) {
                listener.onWeatherConfigSettingChanged(config, changedFlag);
            }
        }
    }

    @Override
    public void join(IBinder token, String packageName, int flag) {
        clients.add(token);
    }

    @Override
    public void leave(IBinder token) {
        clients.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.computeIfAbsent(token, t -> new ArrayList<>()).add(listener);
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        List<IWeatherDataListener> registered = listeners.get(token);
        if (registered != null) {
            registered.removeIf(l -> l.asBinder() == listener.asBinder());
        }
    }

    /**
     * Answers after the call has returned, on the main looper, as the main app does once it has
     * its weather.
     */
    @Override
    public void requestData(IBinder token) {
        List<IWeatherDataListener> registered = listeners.get(token);
        if (registered == null) {
            return;
        }
        WeatherSetModel answer = model;
        for (IWeatherDataListener listener : new ArrayList<>(registered)) {
            mainThread.post(() -> {
                try {
                    listener.onLoadWeatherData(answer);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }
}
