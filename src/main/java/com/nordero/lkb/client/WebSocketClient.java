/*
 * Keeps one client WebSocket session open to a URL built from a configured base plus a client id.
 * It answers each incoming JSON message by invoking an internal API and posting the result over
 * HTTP to a notify URL. The first connect runs on its own thread once the application is ready.
 * onClose and onError stop the heartbeat and start a single repeating reconnect task, which onOpen
 * cancels. One daemon scheduler runs both the PING heartbeat and the reconnect task, and a
 * volatile shutdown flag stops connects and scheduled runs before the scheduler is stopped and the
 * session closed.
 */
package com.nordero.lkb.client;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.config.WebsocketConfig;
import com.nordero.lkb.dto.MessageDTO;
import com.nordero.lkb.util.HttpUtils;
import com.nordero.lkb.util.InternalApiInvoker;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class WebSocketClient implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger log = LoggerFactory.getLogger(WebSocketClient.class);
    /**
     * Held around connectToServer so the startup thread and the reconnect task never run two
     * handshakes at once.
     */
    private final Object lock = new Object();
    /**
     * Guards checking, cancelling and replacing heartbeatTask, which open, close, error and
     * shutdown reach from different threads.
     */
    private final Object heartbeatLock = new Object();
    /**
     * The heartbeat and the reconnect task share this one daemon thread, so they never run at the
     * same moment and neither keeps the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.setName("ws-heartbeat-reconnect");
        return t;
    });
    /**
     * Set when a reconnect task is scheduled and cleared in onOpen, so several close or error
     * callbacks for one drop schedule at most one task.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    @Resource
    InternalApiInvoker internalApiInvoker;
    /**
     * Volatile so the scheduler thread and the startup thread see shutdown as soon as it is set.
     */
    private volatile boolean isShuttingDown = false;
    @Value("${lkb.ws.url}")
    private String wsUrl;
    @Value("${lkb.notify.response}")
    private String notifyResponse;
    @Resource
    private WebsocketConfig websocketConfig;
    private Session webSession;
    /**
     * Set once by the first init and read by every connect call. The client id is appended with no
     * separator, so base "A" and id "42" give "A42".
     */
    private static String WS_URL;
    public static String getWsUrl(){
      return WS_URL;
    }
    private ScheduledFuture<?> heartbeatTask;
    private ScheduledFuture<?> reconnectTask;

    @PostConstruct
    public void init() {
        if (WS_URL == null) {
            WS_URL = wsUrl + websocketConfig.getClientId();
            log.info("WS_URL 初始化为 {}", WS_URL);
        }
    }

    public boolean isConnected() {
        return webSession != null && webSession.isOpen();
    }

    /**
     * Returns early once shutdown has begun. The session comes from onOpen, not from
     * connectToServer's return value. A failed handshake throws to the caller: the startup thread
     * then schedules reconnects, and the reconnect task tries again 5 s later.
     */
    public void connect(String uri) throws DeploymentException, IOException, URISyntaxException {
        if (isShuttingDown) {
            log.warn("应用正在关闭，取消 WebSocket connect");
            return;
        }
        synchronized (lock) {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            URI endpointUri = new URI(uri);

            container.connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session session, EndpointConfig config) {
                    webSession = session;
                    log.info("WebSocket connected: reconnectCount = {}", session.getId());
                    // The reconnect task has done its work; a later drop schedules a new one.
                    if (reconnectTask != null) {
                        reconnectTask.cancel(false);
                    }
                    // Cleared after cancelling, so the next onClose or onError can schedule a
                    // fresh task.
                    reconnecting.set(false);

                    session.addMessageHandler(String.class, message -> {
                        log.debug("Received message from server: {}", message);
                        // PONG answers the heartbeat PING and needs no reply.
                        if ("PONG".equals(message)) {
                            return;
                        }
                        try {
                            MessageDTO messageDTO = JSONObject.parseObject(message, MessageDTO.class);
                            // A message without a messageId is only logged, and nothing is posted
                            // back for it.
                            if(messageDTO!=null && StrUtil.isNotEmpty(messageDTO.getMessageId())){
                                //调用内部接口
                                Object responseData = internalApiInvoker.invokeInternalApi(messageDTO);
                                // The result is wrapped as code/msg/data and stored in the DTO's
                                // data, so the posted body keeps messageId and the other request
                                // fields.
                                Map<String, Object> resMap = new HashMap<>();
                                resMap.put("code", ResponseCode.SUCCESS);
                                resMap.put("msg", "success");
                                resMap.put("data", responseData);
                                messageDTO.setData(resMap);
                                HttpUtils.httpPost(notifyResponse, JSONObject.toJSONString(messageDTO));
                            }else{
                                log.error("消息格式错误，缺少 messageId: {}",message);
                            }
                        } catch (Exception e) {
                            log.error("处理消息异常: {}", message, e);
                        }
                    });
                    // 启动心跳机制
                    startHeartbeat();
                }

                @Override
                public void onClose(Session session, CloseReason closeReason) {
                    log.warn("WebSocket connection closed: {}", closeReason);
                    stopHeartbeat();
                    attemptReconnect();
                }

                @Override
                public void onError(Session session, Throwable thr) {
                    log.error("WebSocket error occurred", thr);
                    stopHeartbeat();
                    attemptReconnect();
                }
            }, ClientEndpointConfig.Builder.create().build(), endpointUri);
        }
    }

    /**
     * Cancels any earlier heartbeat first, so repeated opens never leave two PING tasks running.
     * The first PING goes out 10 s after start, then one every 30 s.
     */
    private void startHeartbeat() {
        synchronized (heartbeatLock) {
            if (heartbeatTask != null && !heartbeatTask.isCancelled()) {
                heartbeatTask.cancel(true);
            }
            heartbeatTask = scheduler.scheduleAtFixedRate(() -> {
                if (isShuttingDown) {
                    return;
                }
                // Sends only while the session is open. Delivery failures reported through the
                // Future returned by sendText are not checked here.
                if (isConnected()) {
                    try {
                        webSession.getAsyncRemote().sendText("PING");
                        log.debug("Sent heartbeat to server");
                    } catch (Exception e) {
                        log.error("Failed to send heartbeat", e);
                    }
                }
            }, 10, 30, TimeUnit.SECONDS); // 每 30 秒发送一次心跳
            log.info("Heartbeat started.");
        }
    }

    private void stopHeartbeat() {
        synchronized (heartbeatLock) {
            if (heartbeatTask != null && !heartbeatTask.isCancelled()) {
                heartbeatTask.cancel(true);
                log.info("Heartbeat stopped.");
            }
        }
    }

    private void attemptReconnect() {
        if (isShuttingDown) {
            log.warn("应用正在关闭，跳过 WebSocket 重连任务");
            return;
        }
        // Only the first caller schedules; the task then runs every 5 s and connects only when no
        // session is open, until onOpen cancels it.
        if (reconnecting.compareAndSet(false, true)) {
            reconnectTask = scheduler.scheduleAtFixedRate(() -> {
                if (isShuttingDown) {
                    log.warn("应用正在关闭，终止定时重连");
                    return;
                }
                if (!isConnected()) {
                    log.info("Attempting to reconnect WebSocket...");
                    try {
                        // Runs of one fixed-rate task never overlap, so a slow handshake delays
                        // the next attempt instead of starting a second one.
                        connect(getWsUrl());
                    } catch (Exception e) {
                        log.error("WebSocket reconnection failed", e);
                    }
                }
            }, 5, 5, TimeUnit.SECONDS); // 每5秒尝试重连
        }
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Connects off the event thread so a slow handshake does not hold up startup; if the first
        // attempt fails, the reconnect loop starts.
        new Thread(() -> {
            try {
                connect(getWsUrl());
            } catch (Exception e) {
                log.error("Initial WebSocket connection failed", e);
                attemptReconnect();
            }
        }, "websocket-init-thread").start();
    }

    @PreDestroy
    public void shutdown() {
        log.info("Shutting down WebSocketClient...");
        // Set first, so running tasks and any onClose fired by closing the session below return
        // without reconnecting.
        isShuttingDown = true;
        stopHeartbeat();

        // Interrupts a running task and drops the queued heartbeat and reconnect runs; the
        // scheduler cannot be reused afterwards.
        scheduler.shutdownNow();
        if (webSession != null && webSession.isOpen()) {
            try {
                webSession.close();
            } catch (IOException e) {
                log.warn("Failed to close WebSocket session", e);
            }
        }
    }
}
