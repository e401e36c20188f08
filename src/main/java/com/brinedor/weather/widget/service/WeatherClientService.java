/*
 * Runs in the background to link the home-screen widget to a weather provider service in a
 * separate app over AIDL, and turns its data into local broadcasts while also handling widget
 * click commands. onCreate puts the service in the foreground, binds to the remote provider and
 * registers a screen on/off receiver. When the binding connects, it fetches the config, joins with
 * the client token, registers dataListener and requests data. Remote callbacks arrive on binder
 * threads and are posted to ServiceHandler, which caches, saves and rebroadcasts the model. Start
 * intents carry widget actions that handleAction dispatches. State is shared through bound,
 * weatherService and weatherData, and isConnected needs both bound and weatherService.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.ConnectivityChecker;
import com.brinedor.weather.widget.util.AppInstallUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    /**
     * The action strings are built by plain concatenation. The two service actions attach
     * "service." straight to PREFIX, while the click and update actions add a leading dot, so
     * senders must build exactly the same strings.
     */
    public static final String PREFIX = "com.weather.widget.London";
    public static final String REQUEST_WEATHER_ACTION = PREFIX + "service.REQUEST_WEATHER_DAT";

    public static final String BIND_REMOTE_ACTION = PREFIX + "service.BIND_REMOTE_SERVICE";

    private static final String TAG = "WeatherClientService";
    /**
     * These are the what codes that ServiceHandler.handleMessage switches on.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_LOAD_PAGER = 3;

    /**
     * Created while the service object is being constructed, which Android does on the main
     * thread, so every handler message runs there.
     */
    private ServiceHandler handler = new ServiceHandler(Looper.myLooper());
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Passed to the remote provider. Its methods run on binder threads, so the ones that act only
     * post messages to handler rather than touching fields directly.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onLoadWeatherData(WeatherSetModel model) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            // The model travels in obj with arg1 and arg2 set to zero. broadcastWeatherData
            // ignores a null model.
            handler.obtainMessage(MSG_LOAD_DATA, 0, 0, model).sendToTarget();
        }

        @Override
        public void onLoadedData(int code, String msg) throws RemoteException {

        }

        @Override
        public void onRequestError(int errorcode) throws RemoteException {
            Log.e(TAG, "onRequestError: " + errorcode);
            handler.obtainMessage(MSG_REQUEST_ERROR, errorcode).sendToTarget();

        }

        @Override
        public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + pager);
        }

        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int changedFlag) throws RemoteException {
            // changedFlag goes in arg1. handleConfigChanged acts only on the values 0 and 2.
            handler.obtainMessage(MSG_CONFIG_CHANGED, changedFlag, 0, config).sendToTarget();
        }
    };
    private IWeatherProviderService weatherService;
    /**
     * Identifies this client in every join, leave, requestData and listener call to the remote
     * provider. It comes from App in onCreate.
     */
    private IBinder clientToken;
    /**
     * Set as soon as a bind request is accepted, before the connection exists. isConnected also
     * needs weatherService.
     */
    private boolean bound = false;
    private BroadcastReceiver screenReceiver;
    /**
     * The last non-null model that was broadcast. Config flag 0 rebroadcasts it instead of asking
     * the provider again.
     */
    private WeatherSetModel weatherData;

    /**
     * Any exception from startService is printed and swallowed, so callers never learn that the
     * start failed.
     */
    public static void startWithAction(Context context, String action) {

        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Failures are swallowed silently, without even a stack trace.
     */
    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clientToken = App.getInstance().getClientToken();

        // On API 18 and later, the foreground work is handed to ForegroundService. Older versions
        // call startForeground here with an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundCompat();
        } else
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());

        bindRemoteService();
        registerScreenReceiver();
    }

    /**
     * A null model is dropped. Otherwise the model is cached, saved through WeatherDataManager and
     * broadcast as PREFIX + ".ACTION_UPDATE_WEATHER", with the model in the "INTENT_KEY_DATA"
     * extra.
     */
    private void broadcastWeatherData(WeatherSetModel model) {
        if (model != null) {
            this.weatherData = model;
            WeatherDataManager.getInstance(this).saveWeather(model);
            Intent intent = new Intent();
            intent.setAction(WeatherClientService.PREFIX + ".ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", model);
            sendBroadcast(intent);
        }
    }

    private void handlePager(WeatherPager pager) {

    }

    private void handleRequestError(int errorcode) {

    }

    /**
     * Flag 0 stores the config, then either requests fresh data or rebroadcasts the cached model.
     * Flag 2 stores the config, asks the provider (or binds when not connected) and also reloads
     * local data. Any other flag is ignored.
     */
    private void handleConfigChanged(WeatherConfig config, int changedFlag) throws RemoteException {
        switch (changedFlag) {
            case 0:
                App.getInstance().setWeatherConfig(config);
                if (weatherData == null) {
                    weatherService.requestData(clientToken);
                } else {
                    broadcastWeatherData(weatherData);
                }
                break;
            case 2:
                App.getInstance().setWeatherConfig(config);

                if (isConnected()) {
                    requestDataFromService();
                } else {
                    if (isBindAllowed())
                        bindRemoteService();
                }

                loadWeather();
                break;
            default:
                break;
        }
    }

    /**
     * The null check makes repeated calls register only one receiver. onDestroy unregisters it.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service sends itself a plain start and handles
        // nothing else.
        if (intent == null) {
            start(this);
            return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        }
        try {
            handleAction(intent);
        } catch (RemoteException e) {

        }
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case REQUEST_WEATHER_ACTION:

                // The logged source label depends on whether the main app is available.
                if (AppInstallUtil.isMainAppAvailable(this)) {
                    EventLogger.logEvent("请求数据", "请求源", "天气主app");
                } else {
                    EventLogger.logEvent("请求数据", "请求源", "独立数据");
                }

                // A remote request is made only when connected; otherwise the service binds if
                // allowed. loadWeather runs in both cases, so the widget gets locally loaded data
                // without waiting for the provider.
                if (isConnected()) {
                    requestDataFromService();
                } else {
                    if (isBindAllowed())
                        bindIfNeeded();
                }
                loadWeather();
                break;
            case BIND_REMOTE_ACTION:
                bindIfNeeded();
                break;


            // These case labels compile because PREFIX is a static final String constant.
            case PREFIX + ".CLICK_WIDGET":
                //点击后跳转
                if (AppInstallUtil.isAppInstalled(this, "com.brinedor.temperature.weather")) {//如果安装了直接启动
                    EventLogger.logEvent("点击widget进入主天气app");
                    try {
                        // If launching fails, for example with a null launch intent, the catch
                        // also skips the rebind below.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                        if (!isConnected() && isBindAllowed()) {
                            bindRemoteService();
                        }
                    } catch (Exception e) {
                    }
                } else {//未安装,打开google play,进行下载

                    EventLogger.logEvent("点击widget跳到googleplay");

                    EventLogger.logEvent("跳到googleplay");
                    // Used when the weather app is not installed: opens its store page, with a
                    // referrer parameter, through AppInstallUtil.
                    AppInstallUtil.openMarketUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DLondon");
                }
                break;
            case PREFIX + ".CLICK_REFRESH":

                // The refresh click is turned into a broadcast with the same action string.
                sendBroadcast(new Intent(PREFIX + ".CLICK_REFRESH"));
                break;
            case PREFIX + ".CLICK_SKIN":
                EventLogger.logEvent("打开更换背景页面");
                Intent skinIntent = new Intent();
                skinIntent.setAction(getPackageName()); // 设置Action
                // The explicit component targets an activity inside this widget's own package.
                skinIntent.setComponent(new ComponentName(getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity")); // 设置报名和组件名
                skinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // 设置为Activity的方式
                startActivity(skinIntent);  // 使用系统的API去start这个Activity
                break;

            case PREFIX + ".CLICK_SETTING":
                // Nothing happens unless the weather app is installed. The rebind below sits
                // outside the try, so it runs even when the settings activity fails to start.
                if (AppInstallUtil.isAppInstalled(this, "com.brinedor.temperature.weather")) {
                    EventLogger.logEvent("点击设置按钮");
                    try {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity"); // 设置Action
                        settingsIntent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity")); // 设置报名和组件名
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(settingsIntent);  // 使用系统的API去start这个Activity

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!isConnected() && isBindAllowed()) {
                        bindRemoteService();
                    }
                }

                break;

            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                // The command is re-sent as a broadcast.
                sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
                break;
        }
    }

    /**
     * When weatherService is still null, handleRefresh is scheduled once, 3000 ms later. When
     * weatherService exists but bound is false, nothing is sent.
     */
    private void requestDataFromService() {

        try {
            if (weatherService != null) {
                if (isConnected()) {
                    weatherService.requestData(clientToken);
                }

            } else {
                // not bound yet: retry after a delay
                new Handler(this::handleRefresh).sendEmptyMessageDelayed(MSG_LOAD_DATA, 3000L);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests data when connected, and otherwise binds without checking isBindAllowed. Returning
     * false lets the Handler's own handleMessage run too, which does nothing by default.
     */
    private boolean handleRefresh(Message msg) {

        try {
            if (isConnected()) {
                if (weatherService != null) {
                    weatherService.requestData(clientToken);
                }

            } else {
                bindRemoteService();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Loads weather with the config currently held by App, works on IO and delivers on the main
     * thread, then broadcasts the result. The subscription is kept so onDestroy can cancel it.
     */
    private void loadWeather() {
        addSubscription(WeatherDataManager.getInstance(this)
                .loadWeather(App.getInstance().getWeatherConfig())
                .compose(RxSchedulers.ioToMain())
                .subscribe(this::broadcastWeatherData));
    }


    /**
     * Notification id used only by the startForeground call for versions before API 18.
     */
    static final int FOREGROUND_NOTIFICATION_ID = 2;


    /**
     * The listener is unregistered and the service leaves before unbinding, because the binder is
     * released once the service unbinds. Remote failures here are ignored so cleanup continues.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (weatherService != null) {
                weatherService.unregisterWeatherDataListener(clientToken, dataListener);
                weatherService.leave(clientToken);

            }
        } catch (Exception e) {
        }
        unbindRemote();
        unregisterReceiver(screenReceiver);
        subscriptions.unsubscribe();
    }

    /**
     * Returns null, so other components can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands this service to ForegroundService before starting it. Exceptions are printed and
     * ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundCompat() {
        try {
            ForegroundService.setTarget(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The guard matters because unbindService throws IllegalArgumentException for a connection
     * that was never bound.
     */
    private void unbindRemote() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * The action is the AIDL interface name and the class name points at the other app's remote
     * service. bindService returns false when that service cannot be found, which leaves bound
     * false.
     */
    private void bindRemoteService() {

        Log.d(TAG, "bindService: ");
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        // Marked bound when the request is accepted; weatherService is filled in later by
        // onServiceConnected.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binds only when no request is pending, no connection exists and binding is allowed.
     * Exceptions are printed instead of being passed on.
     */
    public void bindIfNeeded() {
        if (!bound && weatherService == null && isBindAllowed()) {
            try {
                bindRemoteService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding requires the main app to be available and the network to be reachable.
     */
    private boolean isBindAllowed() {
        return AppInstallUtil.isMainAppAvailable(this) && ConnectivityChecker.isAvailable();
    }

    /**
     * join comes before listener registration, the reverse of onDestroy, which unregisters first
     * and then leaves.
     */
    private void registerListener() throws RemoteException {
        weatherService.join(clientToken, getPackageName(), 0);
        weatherService.registerWeatherDataListener(clientToken, dataListener);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (weatherService != null) {
                try {
                    weatherService.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            weatherService = null;
            WeatherClientService.this.bound = false;

            if (isBindAllowed()) {
                bindRemoteService();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            weatherService = IWeatherProviderService.Stub.asInterface(service);
            try {
                App.getInstance().setWeatherConfig(weatherService.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(weatherService.getSupportMiniVersion());
                registerListener();
                weatherService.requestData(clientToken);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }
    };

    /**
     * bound can be true while weatherService is still null, between an accepted bind request and
     * onServiceConnected.
     */
    protected boolean isConnected() {
        return bound && weatherService != null;
    }

    /**
     * Everything collected here is unsubscribed in onDestroy.
     */
    protected void addSubscription(Subscription subscription) {
        this.subscriptions.add(subscription);
    }

    /**
     * Handles on the main thread the messages posted from dataListener's binder threads.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    broadcastWeatherData((WeatherSetModel) msg.obj);
                    break;

                case MSG_CONFIG_CHANGED:
                    try {
                        // arg1 carries the changedFlag that onWeatherConfigSettingChanged put
                        // there.
                        handleConfigChanged((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_LOAD_PAGER:
                    handlePager((WeatherPager) msg.obj);
                    break;

                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
            }
        }
    }
}
