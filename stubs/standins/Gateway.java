/*
 * Each connection gets a new Socket bound to the same Gateway, so every connection shares one
 * sessions map. POST /send writes its raw body unchanged to every open session of the given
 * clientId, or of every client when that parameter is absent, and answers with how many frames
 * went out; a closed session counts zero. notified is never cleared, so GET /notify returns every
 * answer received since start, joined into one JSON array.
 */
package standins;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.tomcat.websocket.server.WsSci;

/**
 * Stand-in for the gateway, the server that commands lkb over a WebSocket (it cannot be had here,
 * so this is a plain stand-in). lkb connects to /ws/{clientId} and pings with "PING"; a test
 * pushes commands with POST /send and reads lkb's answers, which lkb posts to /notify, with
 * GET /notify.
 */
public class Gateway extends HttpServlet {

    private static final String JSON_TYPE = "application/json;charset=UTF-8";

    // open sessions by clientId; a client that reconnects may briefly have two
    private final Map<String, Set<Session>> sessions = new ConcurrentHashMap<>();
    // JSON bodies posted to /notify, oldest first
    private final List<String> notified = new ArrayList<>();

    /**
     * Starts the gateway on the port (0 picks a free one): WebSocket endpoint /ws/{clientId},
     * POST /send, POST and GET /notify. Returns the port.
     */
    public static int start(int port) throws Exception {
        Gateway gateway = new Gateway();
        // runs after WsSci, which puts the ServerContainer into the context and installs WsFilter
        ServletContainerInitializer endpoint = (classes, context) -> {
            ServerContainer container = (ServerContainer) context.getAttribute(ServerContainer.class.getName());
            try {
                container.addEndpoint(ServerEndpointConfig.Builder.create(Socket.class, "/ws/{clientId}")
                        .configurator(new ServerEndpointConfig.Configurator() {
                            @Override
                            public <T> T getEndpointInstance(Class<T> type) {
                                return type.cast(gateway.new Socket());
                            }
                        }).build());
            } catch (DeploymentException e) {
                throw new ServletException(e);
            }
        };
        return StandIns.serve(port, gateway, new WsSci(), endpoint);
    }

    /** One connection of lkb: kept by clientId, "PING" answered with "PONG". */
    public class Socket extends Endpoint {

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            String clientId = session.getPathParameters().get("clientId");
            sessions.computeIfAbsent(clientId, k -> ConcurrentHashMap.newKeySet()).add(session);
            session.addMessageHandler(String.class, text -> {
                if ("PING".equals(text)) {
                    send(session, "PONG");
                }
            });
        }

        @Override
        public void onClose(Session session, CloseReason reason) {
            forget(session);
        }

        @Override
        public void onError(Session session, Throwable error) {
            forget(session);
        }
    }

    private void forget(Session session) {
        Set<Session> open = sessions.get(session.getPathParameters().get("clientId"));
        if (open != null) {
            open.remove(session);
        }
    }

    // one writer at a time per session; false when the frame could not be sent
    private static boolean send(Session session, String text) {
        synchronized (session) {
            try {
                if (!session.isOpen()) {
                    return false;
                }
                session.getBasicRemote().sendText(text);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String route = req.getMethod() + " " + req.getRequestURI();
        switch (route) {
            case "POST /send": {
                // body first: getParameter on a form post would consume it
                String body = readBody(req);
                String clientId = req.getParameter("clientId");
                List<Session> targets = new ArrayList<>();
                sessions.forEach((id, open) -> {
                    if (clientId == null || clientId.equals(id)) {
                        targets.addAll(open);
                    }
                });
                int sent = 0;
                for (Session session : targets) {
                    sent += send(session, body) ? 1 : 0;
                }
                answer(resp, 200, new JSONObject().fluentPut("sent", sent));
                break;
            }
            case "POST /notify": {
                // lkb posts each answer as one JSON object
                String body = readBody(req);
                synchronized (notified) {
                    notified.add(body);
                }
                answer(resp, 200, new JSONObject().fluentPut("code", 200));
                break;
            }
            case "GET /notify": {
                String all;
                synchronized (notified) {
                    all = "[" + String.join(",", notified) + "]";
                }
                resp.setContentType(JSON_TYPE);
                resp.getOutputStream().write(all.getBytes(StandardCharsets.UTF_8));
                break;
            }
            default:
                answer(resp, 404, new JSONObject(true).fluentPut("code", 404).fluentPut("msg", "no such endpoint: " + route));
        }
    }

    private static String readBody(HttpServletRequest req) throws IOException {
        return new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(JSON_TYPE);
        resp.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }
}
