/*
 * Lists network media renderers found over UPnP and sends the current video to the one the user
 * taps. On creation it sizes the side panel, starts and binds DlnaService, and once connected it
 * seeds the list from the registry, listens for added and removed devices, and sends up to five
 * searches three seconds apart while the list stays empty. A tap runs SetAVTransportURI and then
 * Play; when Play succeeds it records the cast in DlnaCastSession, hands episode data to
 * DlnaCastActivity and closes. mCastConnectStarted and mCastSucceeded tie castToDevice to
 * onDestroyView, which releases an unfinished connect and stops the service when nothing was cast.
 */
package com.obrilia.app.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrilia.app.R;
import com.obrilia.app.activity.CastTutorialActivity;
import com.obrilia.app.activity.DlnaCastActivity;
import com.obrilia.app.dlna.DlnaCastSession;
import com.obrilia.app.service.DlnaService;
import com.pelbelia.common.dialog.AbsDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;

public class DlnaDeviceDialogFragment extends AbsDialogFragment {

    private static final String TAG = "DlnaDevice";

    private RecyclerView mRvDevices;
    private View mSearching;
    private TextView mTvEmpty;
    private TextView mBtnRefresh;
    /** 连接态回调 */
    private OnCastStateListener mOnCastStateListener;
    /** 本次连接是否已成功 start 播放并 onCastStarted（成功则 onDestroyView 不再通知 Cancel/Failed） */
    private boolean mCastSucceeded;
    /** 本次是否已调用 DlnaCastSession.tryBeginConnect() 且尚未 onCastActive/onConnectFailed */
    private boolean mCastConnectStarted;
    private DeviceAdapter mAdapter;
    /**
     * Backing list of the adapter; it holds only devices that pass isMediaRenderer, and it is
     * changed only on the main thread, either directly in UI and service callbacks or through
     * posts to mHandler.
     */
    private List<Device> mDeviceList = new ArrayList<>();

    private AndroidUpnpService mUpnpService;
    /**
     * Main-looper handler that carries both the search retry timers and the posts from UPnP
     * callbacks; onDestroyView clears everything queued on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private String mVideoUrl;
    private String mVideoTitle;
    // 传递给投屏页的剧集选集相关信息（可选）
    private ArrayList<String> mPlaylistTitles;
    private ArrayList<String> mPlaylistUrls;
    /**
     * Sent to the cast screen under the literal key "playlist_vip_flags" rather than a
     * DlnaCastActivity constant.
     */
    private ArrayList<Integer> mPlaylistVipFlags;
    /** 当前剧集在列表中的索引 */
    private int mCurrentPlaylistIndex = 0;
    /** 各分集时长（秒） */
    private ArrayList<Integer> mPlaylistDurations;
    /**
     * 投屏页优先展示的总时长（秒）；≤0 时改用 mPlaylistDurations 中当前集的时长。
     */
    private long mInitialDurationSeconds = 0L;

    /**
     * Both values are read only when a device is tapped, so they must be set before that; a null
     * url is sent as an empty string, and an https url is rewritten to http.
     */
    public void setVideoInfo(String url, String title) {
        this.mVideoUrl = url;
        this.mVideoTitle = title;
    }

    /**
     * 可选：设置播放页的剧集列表信息，用于在进入投屏页时展示选集。
     */
    public void setPlaylistInfo(ArrayList<String> titles,
                                ArrayList<String> urls,
                                ArrayList<Integer> vipFlags,
                                int currentIndex) {
        this.mPlaylistTitles = titles;
        this.mPlaylistUrls = urls;
        this.mPlaylistVipFlags = vipFlags;
        // The index is not checked here; castToDevice checks it against the durations list before
        // using it.
        this.mCurrentPlaylistIndex = currentIndex;
    }

    /** 各分集时长（秒），投屏页时间轴用 */
    public void setPlaylistDurations(ArrayList<Integer> durations) {
        this.mPlaylistDurations = durations;
    }

    /**
     * 投屏页进度条优先展示的总时长（秒），≤0 表示未知。
     */
    public void setInitialDurationSeconds(long seconds) {
        // Any value of zero or below is stored as 0, e.g. -5 becomes 0, which lets castToDevice
        // fall back to the current episode's entry in mPlaylistDurations.
        this.mInitialDurationSeconds = seconds > 0 ? seconds : 0L;
    }

    public void setOnCastStateListener(OnCastStateListener listener) {
        this.mOnCastStateListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_dlna_device;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) {
            return;
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActivity() != null) {
            // Copies the host activity's system UI visibility flags onto the dialog window so that
            // both windows show the same state of the system bars.
            window.getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP;
        // No dimming behind the dialog; the transparent cast_shade view supplies the tap-to-close
        // area instead.
        lp.dimAmount = 0f;
        window.setAttributes(lp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        View panel = findViewById(R.id.cast_picker_panel);
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        // 按屏宽约 38% 占位，最小 300dp、最大 420dp，且不超过屏宽减 24dp
        int maxW = screenWidth - Math.round(24f * density);
        int minPanel = Math.round(300f * density);
        int maxPanel = Math.round(420f * density);
        int targetW = Math.round(screenWidth * 0.38f);
        lp.width = Math.min(maxW, Math.min(maxPanel, Math.max(minPanel, targetW)));
        panel.setLayoutParams(lp);

        // 透明区域点击关闭
        findViewById(R.id.cast_shade).setOnClickListener(v -> dismiss());

        // 关闭
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // RecyclerView
        mRvDevices = findViewById(R.id.rv_devices);
        mSearching = findViewById(R.id.ll_searching);
        mTvEmpty = findViewById(R.id.tv_empty);
        mBtnRefresh = findViewById(R.id.btn_refresh);

        mAdapter = new DeviceAdapter();
        mRvDevices.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvDevices.setAdapter(mAdapter);

        // 刷新按钮
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDevices();
            }
        });

        // 使用教程
        findViewById(R.id.tv_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), CastTutorialActivity.class));
            }
        });

        // 绑定 UPnP service
        bindUpnpService();
    }

    /** 开始重复搜索（每 3s 一次，最多 5 次） */
    private void startRepeatedSearch() {
        // Resetting the count gives each refresh a fresh set of five attempts.
        mSearchCount = 0;
        doSearch();
    }

    /** 执行一次搜索，3s 后若仍空则继续下一次（最多 5 次） */
    private void doSearch() {
        // The chain stops when the service is gone or five searches have been sent; the empty text
        // replaces the spinner only when nothing was found.
        if (mUpnpService == null || mSearchCount >= 5) {
            // 搜索结束，如果还是空则显示空提示
            if (mDeviceList.isEmpty()) {
                mSearching.setVisibility(View.GONE);
                mTvEmpty.setVisibility(View.VISIBLE);
            }
            return;
        }
        mSearchCount++;
        Log.d(TAG, "Sending search #" + mSearchCount);
        // Sends an ssdp:all search; answering devices come back through mRegistryListener, not
        // through this call.
        mUpnpService.getControlPoint().search(new STAllHeader());
        // A retry is scheduled only if the list is still empty after 3 s. On a network with no
        // renderer, searches go out at 0, 3, 6, 9 and 12 s, and the call at 15 s shows the empty
        // text.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDeviceList.isEmpty()) {
                    doSearch(); // 仍空则继续搜索
                }
            }
        }, 3000);
    }

    private boolean isMediaRenderer(Device device) {
        // A device counts as a renderer when it offers an AVTransport service; castToDevice looks
        // up the same service to send its commands.
        return device.findService(new UDAServiceType("AVTransport")) != null;
    }

    private void bindUpnpService() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent(ctx, DlnaService.class);
        // Started as well as bound, so the UPnP stack and its registry outlive this dialog; the
        // remote screen, or this dialog when nothing was cast, stops it.
        ctx.startService(intent);
        // Keeps the result of bindService so that onDestroyView unbinds only after a bind that was
        // accepted.
        mBound = ctx.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean mBound;

    private int mSearchCount;

    /**
     * Android delivers these callbacks on the main thread, so the list and views are changed here
     * without posting.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "UPnP service connected");
            // The binder that DlnaService returns is used as jUPnP's AndroidUpnpService, which
            // exposes its registry and control point.
            mUpnpService = (AndroidUpnpService) service;
            mBound = true;

            // 清空之前的列表，准备重新搜索
            mDeviceList.clear();

            // 先加入已发现的设备
            for (Device d : mUpnpService.getRegistry().getDevices()) {
                Log.d(TAG, "Already discovered: " + d.getDisplayString());
                if (isMediaRenderer(d)) {
                    mDeviceList.add(d);
                }
            }
            mAdapter.notifyDataSetChanged();

            // The listener is added after the list is seeded, so a device can be reported both
            // ways; the contains check in remoteDeviceAdded drops the duplicate.
            mUpnpService.getRegistry().addListener(mRegistryListener);
            startRepeatedSearch();
            // Shows the spinner while the seeded list is empty and hides it otherwise.
            updateUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field null, the next doSearch ends the chain, and a tap is reported as
            // service not ready.
            mUpnpService = null;
            mBound = false;
        }
    };

    // 设备扫描监听
    private final DefaultRegistryListener mRegistryListener = new DefaultRegistryListener() {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            Log.d(TAG, "Discovery started: " + device.getDisplayString());
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            Log.e(TAG, "Discovery failed: " + device.getDisplayString(), ex);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
            // The renderer filter runs on the thread that calls the listener; only the list and
            // view changes are posted to the main handler.
            Log.d(TAG, "Device added: " + device.getDisplayString() + " | hasAVTransport=" + isMediaRenderer(device));
            if (!isMediaRenderer(device)) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips devices that are already listed, since repeated searches and the
                    // registry seeding can both report the same device.
                    if (!mDeviceList.contains(device)) {
                        mDeviceList.add(device);
                        mAdapter.notifyDataSetChanged();
                        // 扫描到设备，隐藏搜索动画
                        mSearching.setVisibility(View.GONE);
                        mTvEmpty.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // After a removal updateUI brings the spinner back if the list is now empty,
                    // even when the search chain has already ended.
                    mDeviceList.remove(device);
                    mAdapter.notifyDataSetChanged();
                    updateUI();
                }
            });
        }
    };

    /**
     * Clears the list and the registry's remote devices, then searches again, so only devices that
     * answer the new searches reappear.
     */
    private void refreshDevices() {
        mDeviceList.clear();
        mAdapter.notifyDataSetChanged();
        mSearching.setVisibility(View.VISIBLE);
        mTvEmpty.setVisibility(View.GONE);
        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeAllRemoteDevices();
        }
        // 重新搜索
        startRepeatedSearch();
    }

    /**
     * Never shows the empty text; only doSearch does that, once its searches are used up.
     */
    private void updateUI() {
        if (mDeviceList.isEmpty()) {
            mSearching.setVisibility(View.VISIBLE);
            mTvEmpty.setVisibility(View.GONE);
        } else {
            mSearching.setVisibility(View.GONE);
            mTvEmpty.setVisibility(View.GONE);
        }
    }

    // 构建 DIDL-Lite 元数据
    private String buildDidlMetadata(String title, String url) {
        // A null or empty title becomes "Video". In the title, & is escaped before < and >, so
        // "a&b<c" becomes "a&amp;b&lt;c" with no double escaping. The URL has only & escaped and
        // must not be null.
        String t = title == null || title.isEmpty() ? "Video" : title;
        t = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String u = url.replace("&", "&amp;");
        // The metadata always declares a video/mp4 http-get resource with item id 0 and parent -1,
        // whatever the real stream format is.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + t + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">" + u + "</res>"
                + "</item></DIDL-Lite>";
    }

    /**
     * Checks run in order: an active cast, a veto from the listener, then the session lock. Once
     * tryBeginConnect succeeds, every exit path calls DlnaCastSession.onConnectFailed, clears
     * mCastConnectStarted and notifies the listener, until Play succeeds.
     */
    private void castToDevice(final Device device) {
        if (DlnaCastSession.isCastActive()) {
            Toast.makeText(getContext(), "当前已有投屏，请先退出投屏", Toast.LENGTH_SHORT).show();
            return;
        }
        // A false return from onCastConnecting abandons the tap without any further callback to
        // the listener.
        if (mOnCastStateListener != null && !mOnCastStateListener.onCastConnecting()) {
            return;
        }
        // The listener has already seen onCastConnecting here, so refusing the lock is reported
        // back as cancelled or failed.
        if (!DlnaCastSession.tryBeginConnect()) {
            notifyCastCancelledOrFailed();
            Toast.makeText(getContext(), "正在连接设备，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        mCastConnectStarted = true;
        // Looked up again so that the SetAVTransportURI and Play actions have a service to target.
        Service avTransport = device.findService(new UDAServiceType("AVTransport"));
        if (avTransport == null) {
            DlnaCastSession.onConnectFailed();
            mCastConnectStarted = false;
            notifyCastCancelledOrFailed();
            Toast.makeText(getContext(), "设备不支持投屏", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = mVideoUrl;
        if (url == null || url.isEmpty()) {
            // 空地址不拦截，照常交由设备处理
            url = url == null ? "" : url;
        }
        if (url.startsWith("https://")) {
            url = "http://" + url.substring(8);
        }
        Log.d(TAG, "Cast URL: " + url);
        Toast.makeText(getContext(), "正在连接设备...", Toast.LENGTH_SHORT).show();

        final String castUrl = url;
        String metadata = buildDidlMetadata(mVideoTitle, castUrl);
        Log.d(TAG, "Cast metadata: " + metadata);
        // The URI is set first, and Play is sent only from its success callback; jUPnP calls both
        // results outside the main thread, so each is posted to mHandler.
        SetAVTransportURI setUri = new SetAVTransportURI(avTransport, castUrl, metadata) {
            @Override
            public void success(ActionInvocation invocation) {
                Play play = new Play(avTransport) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Closed before the TV answered: onDestroyView has already released the connect.
                                if (!isAdded()) {
                                    return;
                                }
                                // Falls back to a fixed label when the device has no details or no
                                // friendly name, the same rule the list rows use.
                                String dn = device.getDetails() != null && device.getDetails().getFriendlyName() != null
                                        ? device.getDetails().getFriendlyName()
                                        : "未知设备";
                                Intent intent = new Intent(getContext(), DlnaCastActivity.class);
                                intent.putExtra(DlnaCastActivity.EXTRA_DEVICE_NAME, dn);
                                intent.putExtra(DlnaCastActivity.EXTRA_VIDEO_TITLE, mVideoTitle != null ? mVideoTitle : "");
                                // 把剧集列表信息一并传递给投屏页
                                intent.putStringArrayListExtra(DlnaCastActivity.EXTRA_PLAYLIST_TITLES, mPlaylistTitles);
                                intent.putStringArrayListExtra(DlnaCastActivity.EXTRA_PLAYLIST_URLS, mPlaylistUrls);
                                intent.putIntegerArrayListExtra("playlist_vip_flags", mPlaylistVipFlags);
                                intent.putIntegerArrayListExtra(DlnaCastActivity.EXTRA_PLAYLIST_DURATIONS, mPlaylistDurations);
                                intent.putExtra(DlnaCastActivity.EXTRA_CURRENT_INDEX, mCurrentPlaylistIndex);
                                // Example: with mInitialDurationSeconds 0, durations [1500, 1800]
                                // and index 1, pre becomes 1800; with a preset of 2000, it stays
                                // 2000. A null or zero entry leaves pre at 0.
                                long pre = mInitialDurationSeconds;
                                if (pre <= 0 && mPlaylistDurations != null && mCurrentPlaylistIndex >= 0
                                        && mCurrentPlaylistIndex < mPlaylistDurations.size()) {
                                    Integer d = mPlaylistDurations.get(mCurrentPlaylistIndex);
                                    if (d != null && d > 0) {
                                        pre = d.longValue();
                                    }
                                }
                                intent.putExtra(DlnaCastActivity.EXTRA_INITIAL_DURATION_SECONDS, pre);
                                String udnStr = null;
                                if (device.getIdentity() != null && device.getIdentity().getUdn() != null) {
                                    udnStr = device.getIdentity().getUdn().toString();
                                    intent.putExtra(DlnaCastActivity.EXTRA_DEVICE_UDN, udnStr);
                                }
                                // The UDN may still be null here when the device has no identity;
                                // the extra is then left out of the intent.
                                DlnaCastSession.onCastActive(udnStr);
                                mCastConnectStarted = false;
                                // Set before dismiss so that onDestroyView neither reports a
                                // cancel nor stops DlnaService, leaving the UPnP stack running for
                                // the cast screen.
                                mCastSucceeded = true;
                                if (mOnCastStateListener != null) {
                                    mOnCastStateListener.onCastStarted();
                                }
                                // The activity is started while the fragment is still added;
                                // dismiss comes afterwards.
                                startActivity(intent);
                                dismiss();
                            }
                        });
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, final String defaultMsg) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // onDestroyView clears only the posts queued before it runs, so a
                                // result that arrives later reaches this guard and is dropped.
                                if (!isAdded()) {
                                    return;
                                }
                                DlnaCastSession.onConnectFailed();
                                mCastConnectStarted = false;
                                notifyCastCancelledOrFailed();
                                Toast.makeText(getContext(), "播放失败: " + defaultMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                };
                // Uses the same control point to send Play right after the URI is accepted.
                mUpnpService.getControlPoint().execute(play);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, final String defaultMsg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        DlnaCastSession.onConnectFailed();
                        mCastConnectStarted = false;
                        notifyCastCancelledOrFailed();
                        Toast.makeText(getContext(), "投屏失败: " + defaultMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // Checked only after the callbacks are built, but before anything is sent; the session
        // lock taken above is released on this path.
        if (mUpnpService == null) {
            DlnaCastSession.onConnectFailed();
            mCastConnectStarted = false;
            notifyCastCancelledOrFailed();
            Toast.makeText(getContext(), "投屏服务未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        mUpnpService.getControlPoint().execute(setUri);
    }

    @Override
    public void onDestroyView() {
        // 已开始连接但未进入投屏（用户返回或失败），需释放连接状态，否则无法再次连接
        if (mCastConnectStarted && !DlnaCastSession.isCastActive()) {
            DlnaCastSession.onConnectFailed();
            mCastConnectStarted = false;
        }
        // Whenever no cast succeeded, the listener is told on close, whether the user backed out
        // or a failure path has already reported.
        if (!mCastSucceeded) {
            notifyCastCancelledOrFailed();
        }
        // The registry listener and the binding are released after the base class has torn down
        // the view.
        super.onDestroyView();
        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeListener(mRegistryListener);
        }
        if (mBound) {
            // Errors from unbindService are swallowed so that closing the dialog cannot throw from
            // here.
            try {
                getContext().unbindService(mServiceConnection);
            } catch (Exception ignored) {
            }
            mBound = false;
        }
        // Stops DlnaService only when nothing was cast; after a success the service that was
        // started here keeps running.
        if (!mCastSucceeded && getContext() != null) {
            getContext().stopService(new Intent(getContext(), DlnaService.class));
        }
        // 移除所有待执行的 handler 回调，避免关闭后仍执行
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A null listener is allowed; notifications are then skipped.
     */
    private void notifyCastCancelledOrFailed() {
        if (mOnCastStateListener != null) {
            mOnCastStateListener.onCastCancelledOrFailed();
        }
    }

    /** 投屏连接状态回调 */
    public interface OnCastStateListener {
        /** @return 为 false 时放弃本次连接 */
        boolean onCastConnecting();
        /**
         * Called on the main thread just before DlnaCastActivity is started.
         */
        void onCastStarted();
        /**
         * Called when the session lock is refused, when the device lacks AVTransport, when the
         * service is missing, when the URI or Play fails, and on close without a successful cast.
         */
        void onCastCancelledOrFailed();
    }

    /**
     * Shows one row per entry in mDeviceList with its friendly name; a tap on a row starts the
     * cast to that device.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_dlna_device, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final Device device = mDeviceList.get(position);
            String name = "未知设备";
            if (device.getDetails() != null && device.getDetails().getFriendlyName() != null) {
                name = device.getDetails().getFriendlyName();
            }
            holder.name.setText(name);

            // The listener is set again on each bind, so a recycled row always targets the device
            // now at its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while DlnaCastSession.isBusy() returns true, before
                    // castToDevice runs any of its own checks.
                    if (DlnaCastSession.isBusy()) {
                        return;
                    }
                    castToDevice(device);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDeviceList.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView name;

            VH(View item) {
                super(item);
                name = item.findViewById(R.id.tv_device_name);
            }
        }
    }
}
