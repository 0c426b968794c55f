/*
 * Keeps a foreground Android service that binds to the main weather app's remote provider over
 * AIDL and turns what it receives into widget broadcasts. Once bound, it saves the remote config,
 * joins with the App's client token, registers a Binder listener and requests data. The listener's
 * callbacks, which arrive on binder threads, are posted as messages to a Handler on the service's
 * own looper, and that handler broadcasts the data or applies config changes. Start intents carry
 * widget actions; data requests go to the remote provider when connected and also to a local
 * repository through an Rx subscription. On destroy the listener is unregistered and the client
 * leaves before the binding is released.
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

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.NetworkChecker;
import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 更新widget的Service
 */
public class WeatherClientService extends Service {

    public static final String WIDGET_ACTION_BASE = "com.weather.widget.WeatherClockWidgetBeach";
    /**
     * Start-intent action that makes handleAction ask the remote provider for data (or try to
     * bind) and also run a local repository fetch.
     */
    public static final String REQUEST_DATA_ACTION = WIDGET_ACTION_BASE + "service.REQUEST_WEATHER_DAT";

    /**
     * Start-intent action that only makes sure a binding to the remote provider exists or is
     * pending.
     */
    public static final String BIND_SERVICE_ACTION = WIDGET_ACTION_BASE+"service.BIND_REMOTE_SERVICE";

    private static final String LOG_TAG = "WeatherClientService";
    /**
     * Message codes posted by dataListener to handler; arg1 carries the config type or error code,
     * and obj carries the payload.
     */
    private static final int MSG_WEATHER_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_PAGER = 3;

    // Package of the main weather app that provides the remote service
    private static final String PACKAGE_NAME = "com.brinedor.temperature.weather";

    /**
     * Set from the bindService result, so it can be true before onServiceConnected has run;
     * isConnected needs both this and remoteService.
     */
    private boolean isBound = false;
    private boolean isRunning = false;
    /**
     * Services are created on the main thread, so this handler runs there, and binder-thread
     * callbacks are handled in order with the lifecycle methods.
     */
    private ServiceHandler handler = new ServiceHandler(Looper.myLooper());

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Passed to the remote provider in registerDataListener. Its methods run on binder threads, so
     * they only post messages instead of touching the service's fields.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int type)
                throws RemoteException {
            // arg1 carries the config type that handleConfigChange switches on.
            handler.obtainMessage(MSG_CONFIG_CHANGED, type, 0, config).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(LOG_TAG, "onLoadWeatherPager: " + pager);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel model) throws RemoteException {
            Log.e(LOG_TAG, "onLoadWeatherData: ");
            // The model is carried in obj; broadcastWeatherUpdate ignores a null model.
            handler.obtainMessage(MSG_WEATHER_DATA, 0, 0, model).sendToTarget();
        }

        @Override
        public void onRequestError(int errorCode) throws RemoteException {
            Log.e(LOG_TAG, "onRequestError: " + errorCode);
            // The error code travels in arg1 to handleRequestError on the handler's thread.
            handler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0).sendToTarget();
        }

        @Override
        public void onLoadedData(int type, String data) throws RemoteException {

        }
    };
    private static final int NOTIFICATION_ID = 2;
    private IWeatherProviderService remoteService;
    /**
     * Token from App that identifies this client in every remote call: join, requestData, leave
     * and listener unregistration.
     */
    private IBinder clientToken;

    /**
     * Last model broadcast; a type-0 config change rebroadcasts it instead of asking the remote
     * provider again.
     */
    private WeatherSetModel cachedModel;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(LOG_TAG, "onServiceConnected: ");
            // Steps run in order: save the remote config, record the supported version, join and
            // register the listener, then request data. A RemoteException stops the remaining
            // steps, but remoteService stays set.
            remoteService = IWeatherProviderService.Stub.asInterface(service);
            try {
                App.getInstance().saveConfig(remoteService.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(remoteService.getSupportMiniVersion());
                registerDataListener();
                remoteService.requestData(clientToken);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(LOG_TAG, "onServiceDisconnected: ");
            // leave is attempted even though the provider's process is gone; the resulting
            // RemoteException is only printed.
            if (remoteService != null) {
                try {
                    remoteService.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            remoteService = null;
            // The dead binding is released, so a later bind starts clean and none is left behind.
            unbindRemoteService();
            // A rebind happens only while the main app is available and the network is up;
            // otherwise a later action or config change has to bind again.
            if (canConnectRemote()) {
                bindRemoteService();
            }
        }
    };


    /**
     * startService is wrapped because it can throw, for example when the platform refuses to start
     * a service from the background; failures are only printed.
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

    public static void start(Context context){
        try {
            context.startService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            // A failure to stop is ignored.
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The token is read before binding because onServiceConnected uses it straight away.
        clientToken = App.getInstance().getBinder();
        // From API 18 the foreground state goes through ForegroundService; older versions use a
        // blank Notification with NOTIFICATION_ID.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundService();
        } else {
            startForeground(NOTIFICATION_ID, new Notification());
        }
        bindRemoteService();
        registerScreenReceiver();

    }

    private void broadcastWeatherUpdate(WeatherSetModel model) {
        // A null model returns early, so cachedModel is never cleared once it has been set.
        if (model == null) {
            return;
        }
        cachedModel = model;
        Intent intent = new Intent();
        intent.setAction("com.weather.widget.WeatherClockWidgetBeach.ACTION_UPDATE_WEATHER");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The model goes in as a Parcelable extra, which AIDL already requires of this type.
        intent.putExtra("INTENT_KEY_DATA", model);
        sendBroadcast(intent);
    }

    private void handlePager(WeatherPager pager) {

    }

    private void handleRequestError(int errorCode) {

    }

    /**
     * Type 0 saves the config and then reuses cachedModel, or asks the remote provider when there
     * is none. Type 2 saves the config and refreshes from both sources. Other types are ignored.
     */
    private void handleConfigChange(WeatherConfig config, int type) throws RemoteException {
        switch (type) {
            case 0:
                App.getInstance().saveConfig(config);
                if (cachedModel == null) {
                    remoteService.requestData(clientToken);
                } else {
                    broadcastWeatherUpdate(cachedModel);
                }
                break;

            case 2:
                App.getInstance().saveConfig(config);
                if (isConnected()) {
                    requestWeatherData();
                } else {
                    if (canConnectRemote()) {
                        bindRemoteService();
                    }
                }
                // The local repository fetch runs whichever remote path was taken, so the widget
                // can get two update broadcasts.
                loadWeatherData();
                break;
        }
    }

    private void registerScreenReceiver() {

        // The null check keeps a repeated call from registering a second receiver; onDestroy
        // unregisters this one.
        if (screenReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            // High priority puts this receiver ahead of normal-priority receivers for the ordered
            // screen broadcasts.
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);


            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, intentFilter);
        }
    }

    private BroadcastReceiver screenReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service. start(this)
        // then sends an intent without an action, which handleAction ignores.
        if(intent==null) {
            start(this);
            return super.onStartCommand(null, START_STICKY, startId);
        }else {
            try {
                // A RemoteException from the remote calls is swallowed so a failed IPC call cannot
                // crash the service.
                handleAction(intent);
            } catch (RemoteException ignored) {
            }
            return super.onStartCommand(intent, START_STICKY, startId);
        }
    }

    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();

        // Intents with a null or unknown action do nothing.
        if(action != null) {
            switch (action) {
                case REQUEST_DATA_ACTION:
                    // Only the logged source differs; both branches carry on the same way.
                    if (AppStoreLauncher.isMainAppAvailable(this)) {
                        EventLogger.logEvent("请求数据","请求源","天气主app");
                    } else {
                        EventLogger.logEvent("请求数据","请求源","独立数据");
                    }
                    // When connected the remote provider is asked directly; otherwise a bind is
                    // tried only while the main app and the network are available.
                    if (isConnected()) {
                        requestWeatherData();
                    } else {
                        if (canConnectRemote()) {
                            ensureBound();
                        }
                    }
                    loadWeatherData();
                    break;
                case BIND_SERVICE_ACTION:
                    ensureBound();
                    break;
                case "com.weather.widget.WeatherClockWidgetBeach.CLICK_SKIN":
                    EventLogger.logEvent("打开更换背景页面");
                    Intent intentSetting = new Intent();
                    // The explicit component decides which activity opens; the action is set to
                    // the package name.
                    intentSetting.setAction(getPackageName());
                    intentSetting.setComponent(new ComponentName(getPackageName(),"com.brinedor.weather.widget.activity.HomeScreenActivity"));
                    intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentSetting);
                    break;
                case "com.weather.widget.WeatherClockWidgetBeach.CLICK_REFRESH":
                    Intent intentRefresh = new Intent("com.weather.widget.WeatherClockWidgetBeach.CLICK_REFRESH");
                    sendBroadcast(intentRefresh);
                    break;
                case "com.weather.widget.WeatherClockWidgetBeach.CLICK_WIDGET":
                    // getLaunchIntentForPackage can return null, and the NullPointerException that
                    // follows is swallowed by the catch.
                    if (AppStoreLauncher.isAppInstalled(this, PACKAGE_NAME)) {
                        EventLogger.logEvent("点击widget进入主天气app");
                        Intent launchIntentForPackage;
                        try {
                            launchIntentForPackage = getPackageManager().
                                    getLaunchIntentForPackage(PACKAGE_NAME);
                            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(launchIntentForPackage);
                            // After launching the main app, a bind is also tried when there is no
                            // live connection and the remote side is reachable.
                            if (!isConnected() && canConnectRemote()) {
                                bindRemoteService();
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        EventLogger.logEvent("点击widget跳到googleplay");
                        EventLogger.logEvent("跳到googleplay");
                        // Opens the store page with a referrer parameter when the main app is not
                        // installed.
                        AppStoreLauncher.openMarket(this, "market://details?id=" + PACKAGE_NAME + "&referrer=utm_source%3DWeatherClockWidgetBeach");
                    }
                    break;

                case "com.weather.widget.WeatherClockWidgetBeach.receiver.action.widget.PERIODIC_ALARM":
                    // Passes the periodic alarm on as a broadcast with the same action for the
                    // widget's receiver.
                    Intent intentRefreshAlarm = new Intent("com.weather.widget.WeatherClockWidgetBeach.receiver.action.widget.PERIODIC_ALARM");
                    sendBroadcast(intentRefreshAlarm);
                    break;


                case "com.weather.widget.WeatherClockWidgetBeach.CLICK_SETTING":
                    //判断主app是否安装 有就进入设置页面
                    if(AppStoreLauncher.isAppInstalled(this, PACKAGE_NAME))
                    {
                        EventLogger.logEvent("点击设置按钮");
                        try{
                            Intent launchIntentForPackage = new Intent();
                            launchIntentForPackage.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                            launchIntentForPackage.setComponent(new ComponentName(PACKAGE_NAME,"com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                            launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(launchIntentForPackage);
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        if(!isConnected() && canConnectRemote()) {
                            bindRemoteService();
                        }
                    }
                    break;



            }
        }
    }

    /**
     * With remoteService set, data is requested only if isConnected is also true. With
     * remoteService null, a retry is scheduled for 3000 ms later, handled by handleRefreshMessage.
     * With remoteService set but isBound false, nothing happens.
     */
    private void requestWeatherData() {
        try {
            if (remoteService != null) {
                if (isConnected()) {
                    remoteService.requestData(clientToken);
                }
            } else {
                // Retry later: request data if connected, otherwise bind again
                new Handler(this::handleRefreshMessage)
                        .sendEmptyMessageDelayed(MSG_WEATHER_DATA, 3000);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false lets the Handler fall through to its own handleMessage, which the plain
     * Handler used here leaves empty.
     */
    private boolean handleRefreshMessage(Message msg) {
        try {
            if (isConnected()) {
                if (remoteService != null) {
                    remoteService.requestData(clientToken);
                }
            } else {
                // This retry binds without checking canConnectRemote first.
                bindRemoteService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private void loadWeatherData() {
        // The subscription is kept in the composite so onDestroy can cancel a fetch still in
        // flight, and leaves it once the fetch ends.
        Subscription[] fetch = new Subscription[1];
        // The one-element array lets the doAfterTerminate lambda refer to the subscription
        // assigned on this line. The config is read at call time, so a config saved just before in
        // handleConfigChange is the one used.
        addSubscription(fetch[0] = WeatherRepository.getInstance(this)
                .fetchWeather(App.getInstance().getConfig())
                .compose(RxSchedulers.applySchedulers())
                .doAfterTerminate(() -> subscriptions.remove(fetch[0]))
                .subscribe(model -> {
                    broadcastWeatherUpdate(model);
                }));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // If a remote call throws, the unbind, receiver and subscription teardown still run.
        try {
            try {
                if (remoteService != null) {
                    // Unregistering before leave reverses the join-then-register order used in
                    // registerDataListener.
                    remoteService.unregisterWeatherDataListener(clientToken, dataListener);
                    remoteService.leave(clientToken);
                }
            } finally {
                unbindRemoteService();
                unregisterReceiver(screenReceiver);
                subscriptions.unsubscribe();
            }
        } catch (Exception ignored) {

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundService() {
        try {
            // ForegroundService is given this service before it is started.
            ForegroundService.attach(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unbindRemoteService() {
        // The flag guards unbindService, which throws for a connection that is not bound; clearing
        // it makes later calls do nothing.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    private void bindRemoteService() {
        Log.d(LOG_TAG, "bindService: ");
        // The intent targets an explicit class in the main app's package, and its action is the
        // AIDL interface name. bindService returns false when the service cannot be found or
        // bound, and isBound then stays false.
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName(PACKAGE_NAME, "com.brinedor.weather.appwidget.WeatherRemoteService");
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void ensureBound() {
        // Skips the bind when one is already pending or live, or when the remote side is
        // unreachable; an exception from bindService is only printed.
        if (!isBound && remoteService == null && canConnectRemote()) {
            try {
                bindRemoteService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean canConnectRemote() {
        // Both conditions are required: the main app must be available and the network must be up.
        return AppStoreLauncher.isMainAppAvailable(this) && NetworkChecker.isNetworkAvailable();
    }

    private void registerDataListener() throws RemoteException {
        // join must come first, so the provider knows the token and package before the listener is
        // registered under the same token.
        remoteService.join(clientToken, this.getPackageName(), 0);
        remoteService.registerWeatherDataListener(clientToken, dataListener);
    }

    protected boolean isConnected() {
        // isBound alone is true between bindService and onServiceConnected; remoteService is set
        // only inside onServiceConnected and cleared on disconnect.
        return isBound && remoteService != null;
    }


    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message is turned back into its typed payload here on the looper thread, where
            // the service's fields can be touched safely.
            switch (msg.what) {
                case MSG_WEATHER_DATA:
                    broadcastWeatherUpdate((WeatherSetModel) msg.obj);
                    break;
                case MSG_CONFIG_CHANGED:
                    try {
                        handleConfigChange((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
                case MSG_PAGER:

                    handlePager((WeatherPager) msg.obj);
                    break;
            }
        }
    }
}
