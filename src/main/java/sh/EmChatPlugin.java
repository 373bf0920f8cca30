/*
 * Connects a Flutter app to the Hyphenate chat SDK. Dart calls arrive on a method channel and are
 * sent by name to handlers that call EMClient, then answer through the call's Result. Messages the
 * SDK receives are pushed back to Dart through an event channel. Replies are maps built by
 * MessageCodec, and SDK failures come back as an ordinary success reply holding error and message
 * keys. initSdk has to run before the other handlers, because it initialises the client and
 * registers this object as the message listener. Received messages reach Dart only while both the
 * event sink and the activity are set.
 */
package sh;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.push.EMPushConfig;
import com.hyphenate.push.EMPushHelper;
import com.hyphenate.push.EMPushType;
import com.hyphenate.push.PushListener;
import com.hyphenate.util.EMLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object plays several roles: Flutter plugin, method call handler, event stream handler, SDK
 * message listener and activity observer. The callbacks share its fields, so the lifecycle methods
 * below decide when calls and events can flow.
 */
public class EmChatPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, EMMessageListener, ActivityAware {

    private MethodChannel channel;
    private EventChannel eventChannel;
    private Context context;
    /**
     * Used only to move event delivery onto the UI thread. It is null between a configuration
     * change detach and the reattach, and messages that arrive then are dropped.
     */
    private Activity activity;
    /**
     * Set by onListen and cleared by onCancel. While it is null, received messages are not
     * converted or sent.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Bound to the main looper so that SDK callbacks, which run off the main thread, can post
     * their replies to the thread Flutter requires.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Both channel names must match the ones the Dart side opens, or calls and events never
        // meet.
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.sistalk.mp/im_plugin");
        this.channel.setMethodCallHandler(this);
        this.eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.sistalk.mp/im_plugin_event");
        this.eventChannel.setStreamHandler(this);
        // The application context outlives any activity, so initSdk can use it for the push config
        // and SDK init even when no activity is attached.
        this.context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
        eventChannel.setStreamHandler(null);
        eventChannel = null;
        context = null;
        // Undoes the addMessageListener made in initSdk, so the SDK stops calling into a plugin
        // whose channels have been released.
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names with no case here are answered as not implemented.
        switch (call.method) {
            case "init":
                initSdk(call, result);
                break;
            case "login":
                loginUser(call, result);
                break;
            case "logout":
                logoutUser(call, result);
                break;
            case "insertMsg":
                insertMessage(call, result);
                break;
            case "sendMsg":
                sendMessage(call, result);
                break;
            case "updateMsg":
                updateMessage(call, result);
                break;
            case "loadChat":
                loadChats(call, result);
                break;
            case "fetchChat":
                fetchChat(call, result);
                break;
            case "updateChat":
                updateChat(call, result);
                break;
            case "loadMsg":
                loadMessages(call, result);
                break;
            case "readMsg":
                markMessageRead(call, result);
                break;
            case "readChat":
                markChatRead(call, result);
                break;
            case "deleteChat":
                deleteChat(call, result);
                break;
            case "downloadVoice":
                downloadVoice(call, result);
                break;
            case "convertVoice":
                convertVoice(call, result);
                break;
            case "handleUnreadMessageCount":
                getUnreadCount(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    // The stream may be cancelled after an event is posted and before it runs.
    private void emitMessageEvent(HashMap data) {
        if (eventSink != null) {
            eventSink.success(data);
        }
    }

    /**
     * Does the same as emitMessageEvent. Both kinds of batch reach Dart with the event name
     * ReceiveMessage.
     */
    private void emitCmdEvent(HashMap data) {
        if (eventSink != null) {
            eventSink.success(data);
        }
    }

    /**
     * Errors are not sent as channel errors. Dart gets a success value such as {error: 0, message:
     * "send_message_error"} and must check for the error key. Failures decided locally use code 0,
     * and SDK failures pass the SDK's code and text through.
     */
    void sendError(int error, String message, Result result) {
        HashMap rMap = new HashMap<String, Object>();
        rMap.put("error", error);
        rMap.put("message", message);
        result.success(rMap);
    }

    // 监听到Cmd消息
    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
        // Checking the sink first skips the conversion when nobody listens. emitCmdEvent checks it
        // again, because the stream can be cancelled before the posted task runs.
        if (eventSink != null) {
            HashMap data = new HashMap<String, Object>();
            List<Object> rMessages = new ArrayList<>();
            for (EMMessage m : messages) {
                // Messages keep the order the SDK delivered them in, one map each.
                rMessages.add(MessageCodec.messageToMap(m));
            }
            data.put("event", "ReceiveMessage");
            data.put("data", rMessages);

            // Without an attached activity the batch is discarded rather than queued.
            if (activity != null) {
                activity.runOnUiThread(() -> emitCmdEvent(data));
            }
        }
    }

    // 监听到Msg消息
    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        if (eventSink != null) {
            HashMap data = new HashMap<String, Object>();
            List<Object> rMessages = new ArrayList<>();
            for (EMMessage m : messages) {
                rMessages.add(MessageCodec.messageToMap(m));
            }
            data.put("event", "ReceiveMessage");
            data.put("data", rMessages);

            // Same path as command messages: convert while a listener exists, then emit on the UI
            // thread only if an activity is attached.
            if (activity != null) {
                activity.runOnUiThread(() -> emitMessageEvent(data));
            }
        }
    }

    void initSdk(MethodCall call, Result result) {
        EMOptions options = new EMOptions();
        EMPushConfig.Builder builder = new EMPushConfig.Builder(context);
        builder.enableFCM("YOUR_FCM_SENDER_ID");
        // isSupportPush accepts FCM outright and leaves every other push type to the base class's
        // decision.
        EMPushHelper.getInstance().setPushListener(new PushListener() {
            @Override
            public boolean isSupportPush(EMPushType pushType, EMPushConfig pushConfig) {
                return pushType == EMPushType.FCM || super.isSupportPush(pushType, pushConfig);
            }
            @Override
            public void onError(EMPushType pushType, long errorCode) {
                EMLog.e("PushClient", "Push client occur a error: " + pushType + " - " + errorCode);
            }
            @Override
            public void onBindTokenSuccess(EMPushType pushType, String token) {

            }
        });

        EMPushConfig pushConfig = builder.build();
        options.setPushConfig(pushConfig);
        // With auto login off, each app start needs an explicit login call after init before any
        // session exists.
        options.setAutoLogin(false);
        EMClient.getInstance().init(context, options);
        EMClient.getInstance().setDebugMode(false);
        EMClient.getInstance().chatManager().addMessageListener(this);

        // Init runs synchronously here, so the reply comes straight away with no value.
        result.success(null);
    }

    void loginUser(MethodCall call, Result result) {
        // Missing keys give null strings, which are handed to the SDK unchanged.
        Map args = (Map) call.arguments;
        String username = (String) args.get("username");
        String password = (String) args.get("password");
        String deviceToken = (String) args.get("deviceToken");

        // The SDK calls back on its own thread, and Flutter takes replies only on the platform main
        // thread, so the replies are posted there.
        EMClient.getInstance().login(username, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The token upload is not awaited, and any failure there is not reported.
                mainHandler.post(() -> result.success(true));
                // The token is uploaded only when Dart passed a non-empty one.
                if (deviceToken != null && !deviceToken.isEmpty()) {
                    EMClient.getInstance().sendFCMTokenToServer(deviceToken);
                }
            }

            @Override
            public void onError(int code, String error) {
                mainHandler.post(() -> sendError(code, error, result));
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    void logoutUser(MethodCall call, Result result) {
        // 异步请求登出
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The reply carries no value. A failure goes through sendError with the SDK's
                // code.
                mainHandler.post(() -> result.success(null));
            }

            @Override
            public void onError(int code, String error) {
                mainHandler.post(() -> sendError(code, error, result));
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    void insertMessage(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String chatID = (String) args.get("chatID");
        // The whole argument map is decoded as a message, and chatID is read separately from the
        // same map.
        EMMessage m = MessageCodec.messageFromMap((HashMap) call.arguments);
        // The error reply covers three cases: no chatID, a map that would not decode, or no
        // existing conversation with that ID.
        if (chatID != null && m != null) {
            EMConversation chat = EMClient.getInstance().chatManager().getConversation(chatID);
            if (chat != null) {
                chat.insertMessage(m);
                result.success(MessageCodec.messageToMap(m));
                return;
            }
        }
        sendError(0, "insert_message_error", result);
    }

    void sendMessage(MethodCall call, Result result) {
        EMMessage m = MessageCodec.messageFromMap((HashMap) call.arguments);
        if (m != null) {
            // The reply is built right after the send call, so it shows the message as it stands
            // at that moment, not a confirmed delivery.
            EMClient.getInstance().chatManager().sendMessage(m);
            result.success(MessageCodec.messageToMap(m));
        } else {
            sendError(0, "send_message_error", result);
        }
    }

    void updateMessage(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String msgID = (String) args.get("msgID");
        HashMap ext = (HashMap) args.get("ext");
        EMMessage m = EMClient.getInstance().chatManager().getMessage(msgID);
        // If the message is not found or no ext was passed, nothing is changed. Either way the
        // reply is null.
        if (m != null && ext != null) {
            MessageCodec.updateMessageExt(m, ext);
            EMClient.getInstance().chatManager().updateMessage(m);
        }
        result.success(null);
    }

    void loadChats(MethodCall call, Result result) {
        // Hidden conversations are pruned as a side effect of listing. A conversation whose ext
        // JSON has a conversationType other than "normal" is deleted and left out. For example
        // {"conversationType":"group"} is deleted, while "normal", a missing key or an empty ext
        // field is returned.
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        List<Object> rChats = new ArrayList<>();
        for (String k : conversations.keySet()) {
            EMConversation chat = conversations.get(k);
            if (chat != null) {
                String extString = chat.getExtField();
                boolean deleteChat = false;
                if (extString != null && !extString.isEmpty()) {
                    HashMap ext = JsonUtil.fromJson(extString, HashMap.class);
                    if (ext != null) {
                        // conversationType
                        String chatType = (String) ext.get("conversationType");
                        if (chatType != null && !chatType.equals("normal")) {
                            EMClient.getInstance().chatManager().deleteConversation(k, true);
                            deleteChat = true;
                        }
                    }
                }
                if (!deleteChat) {
                    rChats.add(MessageCodec.conversationToMap(chat));
                }
            }
        }
        result.success(rChats);
    }

    void fetchChat(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String chatID = (String) args.get("chatID");

        // Unlike the other lookups, this one passes the Chat type and a true flag. The reply is
        // null only if the SDK still returns no conversation.
        EMConversation chat = EMClient.getInstance().chatManager().getConversation(chatID, EMConversation.EMConversationType.Chat, true);
        if (chat != null) {
            result.success(MessageCodec.conversationToMap(chat));
        } else {
            result.success(null);
        }
    }

    void updateChat(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String chatID = (String) args.get("chatID");
        HashMap ext = (HashMap) args.get("ext");
        EMConversation chat = EMClient.getInstance().chatManager().getConversation(chatID);
        if (chat != null) {
            // The whole ext field is replaced by the JSON of the given map. loadChats reads it
            // back, so a conversationType other than "normal" stored here gets the conversation
            // deleted on the next loadChats.
            chat.setExtField(JsonUtil.toJson(ext));
        }
        result.success(null);
    }

    void loadMessages(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String chatID = (String) args.get("chatID");
        String startID = (String) args.get("startID");
        Integer count = (Integer) args.get("count");
        List<Object> rMessages = new ArrayList<>();

        EMConversation chat = EMClient.getInstance().chatManager().getConversation(chatID);
        if (chat != null) {
            // Loads up to count messages searching UP from startID, then converts each one in the
            // order returned. An unknown chatID gives an empty list, not an error.
            List<EMMessage> messages = chat.loadMoreMsgFromDB(startID, count, EMConversation.EMSearchDirection.UP);

            for (EMMessage m : messages) {
                rMessages.add(MessageCodec.messageToMap(m));
            }
        }

        result.success(rMessages);
    }

    void markMessageRead(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String messageID = (String) args.get("msgID");
        HashMap ext = (HashMap) args.get("ext");
        EMMessage m = EMClient.getInstance().chatManager().getMessage(messageID);
        // The message is marked read and saved only when it exists and an ext map was passed. The
        // ext values themselves are not applied, and the reply is null in every case.
        if (m != null && ext != null) {
            m.setUnread(false);
            EMClient.getInstance().chatManager().updateMessage(m);
        }
        result.success(null);
    }

    void markChatRead(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String chatID = (String) args.get("chatID");
        EMConversation chat = EMClient.getInstance().chatManager().getConversation(chatID);
        if (chat != null) {
            // An unknown chatID changes nothing, and the reply is null either way.
            chat.markAllMessagesAsRead();
        }
        result.success(null);
    }

    void deleteChat(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String chatID = (String) args.get("chatID");
        // No lookup is done first, so the reply is null whether or not the conversation existed.
        EMClient.getInstance().chatManager().deleteConversation(chatID, true);
        result.success(null);
    }

    void downloadVoice(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String path = (String) args.get("path");
        // The path is returned exactly as given, and convertVoice below does the same.
        result.success(path);
    }

    void convertVoice(MethodCall call, Result result) {
        Map args = (Map) call.arguments;
        String path = (String) args.get("path");
        result.success(path);
    }

    void getUnreadCount(MethodCall call, Result result) {
        // The reply is the SDK's unread count taken at the time of the call.
        result.success(EMClient.getInstance().chatManager().getUnreadMessageCount());
    }
}
