/*
 * Keeps an XMPP session open through Smack and turns incoming stanzas into local chat records,
 * in-app broadcasts, counters in settings and system notifications. onCreate builds the stanza
 * listener and filter. Each onStartCommand then logs in on a new thread and attaches them to the
 * connection, so onCreate must have run first. processMessage routes each Message by its numeric
 * type to one handler. All notifications share id 1, so a new one replaces the last. A login
 * conflict reported by Smack opens LoginConflictActivity and stops the service, whose onDestroy
 * logs out.
 */
package com.jalralor.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.LoginConflictActivity;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.ApplyForJobDetail;
import com.jalralor.crm.activity.ChatActivity;
import com.jalralor.crm.activity.DetailNotice;
import com.jalralor.crm.activity.MainActivity;
import com.jalralor.crm.activity.MemberReservation;
import com.jalralor.crm.activity.StoreActivityDetail;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.smack.ChatMessage;
import com.jalralor.smack.Msg;
import com.jalralor.smack.MsgUtils;
import com.jalralor.smack.Smack;
import com.jalralor.utils.DataConvert;

import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.ping.packet.Ping;

/**
 * Acts as the Smack conflict listener through onConflict, which is registered on the shared Smack
 * instance in onStartCommand.
 */
public class ShopSmackService extends Service implements Smack.OnConflictListener {

    private NotificationManager notificationManager;
    private ChatMessageDao chatMessageDao;

    /**
     * Set only inside the login thread, so it stays null until onStartCommand has run at least
     * once.
     */
    private Smack smack;
    /**
     * Built once in onCreate and added to the connection after each successful login.
     */
    private StanzaListener listener;
    private StanzaFilter packetFilter;

    /**
     * Lets bound clients call getService to reach this running instance directly.
     */
    public class ShopSmackBinder extends Binder {
        public ShopSmackService getService() {
            return ShopSmackService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind, but each one returns the same service instance.
        return new ShopSmackBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        chatMessageDao = ChatMessageDao.getInstance(ShopSmackService.this);
        Log.w("SERVICE", "服务创建");

        // 设置消息接收后的处理方法
        listener = new StanzaListener() {

            @Override
            public void processPacket(Stanza packet) {
                Log.w("MSG", "收到消息");
                // Only Message stanzas reach processMessage. Presence is just logged, and any
                // other stanza that passes the filter, such as a ping, is logged only as received.
                if (packet instanceof Message) {
                    Message m = (Message) packet;
                    ShopSmackService.this.processMessage(m);
                } else if (packet instanceof Presence) {
                    Presence pre = (Presence) packet;
                    Log.w("MSG",
                            "收到状态改变消息:" + pre.getStatus() + ",from:"
                                    + pre.getFrom());
                }
            }

        };

        // Accepts Message or Presence stanzas; the next line widens the filter with a third OR
        // branch for Ping stanzas.
        packetFilter = new OrFilter(new StanzaTypeFilter(Message.class), new StanzaTypeFilter(Presence.class));
        packetFilter = new OrFilter(packetFilter, new StanzaTypeFilter(Ping.class));
    }

    private void processMessage(Message m) {
        Msg msg = MsgUtils.parseMessage(m);
        String from = m.getFrom();
        String to = m.getTo();

        Log.w("MSG", "收到消息,类型" + msg.getType() + ",内容:" + msg.getMessage() + "[from:"
                + from + "][to:" + to + "]");

        // Types without a case, such as 2, 4, 7 and 8, are logged above and then dropped without
        // any effect.
        switch (msg.getType()) {
            case 0:
                processChat(msg);
                break;
            case 1:
                processReservation(msg);
                break;
            case 3:
                processActivity(msg);
                break;
            case 5:
                processDuang(msg);
                break;
            case 6:
                processNotice(msg);
                break;
            case 9:
                processApplyForJob(msg);
                break;
            case 10:
                processEmployeeQuit(msg);
                break;
        }
    }

    /**
     * 处理普通会员消息
     */
    private void processChat(Msg msg) {
        ChatMessage chatMessage = ChatMessage.getFromMsg(msg);
        // Direction 0 and read 0 mark the record as an unread incoming message. Its to field is
        // set to the sender, so the stored conversation is keyed by the other party.
        chatMessage.setDirection(0);
        chatMessage.setRead(0);
        chatMessage.setTo(msg.getFrom());
        chatMessageDao.save(chatMessage);

        // 发送广播
        Intent intent = new Intent();
        intent.setAction("com.jalralor.ChatActivity");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("chatMessage", JSON.toJSONString(chatMessage));
        sendBroadcast(intent);

        // 发送广播给MainActivity设置其聊天按钮的小圆点标记
        Intent intent3 = new Intent();
        intent3.setAction("com.jalralor.MainActivity");
        intent3.setPackage(getPackageName());
        intent3.putExtra("msg", JSON.toJSONString(msg));
        sendBroadcast(intent3);

        // 显示消息
        if (!isActivityOnForeground(this, ChatActivity.class)
                || ChatActivity.to == null // 如果ChatActivity不是启动状态或者进入了其他会员界面回话，则显示通知
                || !ChatActivity.to.equals(msg.getFrom())) {
            Bundle bundle = new Bundle();
            bundle.putString("toNumber",
                    DataConvert.toString(chatMessage.getToNumber()));
            bundle.putString("to", chatMessage.getTo());
            bundle.putString("nickName", chatMessage.getNick());
            showNotification(R.drawable.cherry_logo, "新消息", "收到新消息",
                    ChatMessage.formatMessage(chatMessage.getMessage(), this),
                    ChatActivity.class, bundle);
        }
    }

    /**
     * 处理会员新的预约 或者 预约变更
     */
    private void processReservation(Msg msg) {
        // 发送广播给MainActivity设置其预约菜单小圆点标记
        Intent intent = new Intent();
        intent.setAction("com.jalralor.MainActivity");
        intent.setPackage(getPackageName());
        intent.putExtra("msg", JSON.toJSONString(msg));
        sendBroadcast(intent);

        // 保存新提醒
        Cherry.setSetting("newReservation", Cherry.getSetting().getInt(
                "newReservation", 0) + 1);

        // 显示提醒
        String jsonStr = msg.getMessage();
        JSONObject json = JSONObject.parseObject(jsonStr);
        Long id = json.getLong("id");
        String ticker;
        String title;

        // A payload without modifyTime is treated as a new reservation; one that has it is treated
        // as a change.
        if (json.getDate("modifyTime") == null) {
            ticker = "新的预约";
            title = "您有一条新的预约信息";
        } else {
            ticker = "预约变更";
            title = "您有一条预约变更信息";
        }

        String text = "点击查看详情";
        Bundle bundle = new Bundle();
        // Unboxing needs the payload to carry an id; the detail screen reads it under the key
        // reservationId.
        bundle.putLong("reservationId", id.longValue());
        showNotification(R.drawable.cherry_logo, ticker, title, text,
                MemberReservation.class, bundle);
    }

    /**
     * 处理对方点击“咚一下”
     */
    private void processDuang(Msg msg) {
        // 发送广播给MainActivity设置其咚一下菜单小圆点标记
        Intent intent = new Intent();
        intent.setAction("com.jalralor.MainActivity");
        intent.setPackage(getPackageName());
        intent.putExtra("msg", JSON.toJSONString(msg));
        sendBroadcast(intent);

        // 保存新提醒
        Cherry.setSetting("newDuang",
                Cherry.getSetting().getInt("newDuang", 0) + 1);

        // 不显示提醒
    }

    /**
     * 处理店铺新的活动
     */
    private void processActivity(Msg msg) {
        // 发送广播给MainActivity设置其活动提醒菜单小圆点标记
        Intent intent = new Intent();
        intent.setAction("com.jalralor.MainActivity");
        intent.setPackage(getPackageName());
        intent.putExtra("msg", JSON.toJSONString(msg));
        sendBroadcast(intent);

        // 保存新提醒
        Cherry.setSetting("newActivity", Cherry.getSetting().getInt(
                "newActivity", 0) + 1);

        // 显示提醒
        String jsonStr = msg.getMessage();
        JSONObject json = JSONObject.parseObject(jsonStr);
        Long id = json.getLong("id");
        String shopName = json.getString("storeName");
        String title = json.getString("title");
        Bundle bundle = new Bundle();
        bundle.putLong("storeActivityId", id.longValue());
        showNotification(R.drawable.cherry_logo_small, "新的店铺活动", "["
                + shopName + "]发布了新的活动", title, StoreActivityDetail.class,
                bundle);
    }

    /**
     * 处理新的入职申请
     */
    private void processApplyForJob(Msg msg) {
        String jsonStr = msg.getMessage();
        JSONObject json = JSONObject.parseObject(jsonStr);
        String ticker;
        String title;
        String text;
        String shopName = json.getString("storeName");

        Bundle bundle = new Bundle();
        bundle.putString("id", json.getString("id"));
        // Status 0 means a newly received application and adds mode 0 to the extras. Any other
        // status is shown as a reply to the user's own application, and no mode is added.
        if (json.getIntValue("status") == 0) {
            bundle.putInt("mode", 0);
            ticker = "收到新的入职申请";
            title = "店铺 [" + shopName + "] 收到一条新的入职申请";
            text = "点击查看详情";
        } else {
            ticker = "收到入职申请回复";
            title = "你发给店铺 [" + shopName + "] 的入职申请已有回复";
            text = "点击查看详情";
        }

        showNotification(R.drawable.cherry_logo_small, ticker, title, text,
                ApplyForJobDetail.class, bundle);
    }

    /**
     * 处理员工离职
     */
    private void processEmployeeQuit(Msg msg) {
        // The payload is the bare store id, not JSON. Only a quit from the store that is currently
        // logged in has any effect.
        Long storeId = DataConvert.toLong(msg.getMessage());
        if (Config.getStoreObj() != null
                && storeId.equals(Config.getStoreObj().getLong("id"))) { // 如果正在登录店铺自己，则重启并刷新店铺信息
            // In the foreground, MainActivity is started with NEW_TASK and CLEAR_TASK, which
            // replaces the whole task so the store data reloads at once.
            if (!isApplicationBroughtToBackground(this)) { // 程序在前台，直接重启
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else { // 在后台，设置重启标志
                // In the background, only a flag is set so the restart can happen later.
                Config.setNeedRestart(true);
            }
        }
    }

    private void processNotice(Msg msg) {
        String jsonStr = msg.getMessage();
        JSONObject json = JSONObject.parseObject(jsonStr);
        String storeName = json.getString("storeName");
        Bundle bundle = new Bundle();
        // The payload must contain id, because its Long value is unboxed into the bundle.
        bundle.putLong("noticeId", json.getLong("id"));

        String ticker = "收到店铺通知";
        String title = "收到店铺[" + storeName + "]的通知";
        String text = "点击查看详情";
        showNotification(R.drawable.cherry_logo_small, ticker, title, text,
                DetailNotice.class, bundle);
    }

    private void showNotification(int smallIcon, String ticker, String title,
                                  String text, Class<?> clazz, Bundle bundle) {
        // Every notification uses id 1, so cancelling first and then notifying keeps at most one
        // alert from this service on screen.
        notificationManager.cancel(1);
        long when = System.currentTimeMillis();
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, clazz);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bundle != null) {
            notificationIntent.putExtras(bundle);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the pending intent for the same target
        // activity and replaces its extras with the newest bundle, so a tap opens the latest item.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(smallIcon, ticker, when);
        // AUTO_CANCEL removes the notification when tapped; DEFAULT_ALL uses the default sound,
        // vibration and lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        notification.setLatestEventInfo(context, title, text, contentIntent);
        notificationManager.notify(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("SERVICE", "服务启动");

        // Login is network work, so it runs off the main thread. Each start command starts another
        // thread and another login attempt.
        new Thread() {
            @Override
            public void run() {

                smack = Smack.getInstance();
                smack.setOnConflictListener(ShopSmackService.this);
                try {
                    // Uses the member object's loginName and the saved password. Login is skipped
                    // when either is missing, and then the listener is not attached.
                    String username = Config.getMemberObj() == null ? null : Config.getMemberObj().getString("loginName");
                    String password = Cherry.getSetting().getString("password", null);
                    Log.w("MSG", "user:"+username);

                    if (username != null && password != null) {
                        smack.login(username, password, "mobile_cx");

                        // 添加事件接听
                        smack.getConnection().addSyncStanzaListener(listener, packetFilter);
                    }

                } catch (XMPPException e1) {
                    e1.printStackTrace();
                }
            }
        }.start();
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * 判断程序是否在后台
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        // Looks only at the single top task. It returns true only when that task's top activity
        // belongs to another package, and false when the list is empty.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断Activity是否在前台
     */
    public static boolean isActivityOnForeground(final Context context,
                                                 Class<?> cls) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // As above, only the top task is checked, and its top activity's class name must exactly
        // match the fully qualified name of cls.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service that was created but never started, where the login
        // thread never set smack.
        if (smack != null) {
            smack.logout();
        }

        Log.w("SERVICE", "服务停止");
    }

    @Override
    public void onConflict() {
        Log.w("TEST", "你的账号在其他地方登录");

        // NEW_TASK is required when starting an activity from a service context. CLEAR_TASK drops
        // the app's existing screens behind the conflict screen.
        Intent intent = new Intent(ShopSmackService.this, LoginConflictActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Stopping the service leads to onDestroy, which logs the session out.
        stopSelf();
    }
}
