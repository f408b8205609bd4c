/*
 * Stand-in for the event server that the app talks to and that can't be had here: HTTP
 * validateCodeExpiree and validateCode/CODE, and the WebSockets HosterEndPoint, HosterVoteEndPoint
 * and HosterResultEndPoint, all on one port. Its events come from a data file (stubs/events.json);
 * the host's actions (publish a poll, publish a poll's results, end an event) are typed on its
 * standard input or called as methods.
 */
package eventserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoWSD;

/**
 * Keeps events read from a JSON array, keyed by code, plus socket and vote state that the host's
 * actions and the app's sockets change under the server's lock. A HosterEndPoint message naming an
 * open event's id makes that socket a participant, a HosterResultEndPoint message subscribes it to
 * an event id, and HosterVoteEndPoint messages are stored by poll_id. publish reaches only
 * participants of its event; publishResults tallies stored votes into per-option counts and
 * percentages for subscribers; end makes both code checks refuse the code, then notifies
 * subscribers and drops that event's sockets. Closing or sending status End removes a socket.
 */
public class EventServer extends NanoWSD {

    final File folder;
    final Map<String, JSONObject> events = new LinkedHashMap<>();
    final List<String> ended = new ArrayList<>();
    /** The join message of each participant's HosterEndPoint socket. */
    final Map<WebSocket, JSONObject> participants = new LinkedHashMap<>();
    /** The event id that each HosterResultEndPoint socket subscribed to. */
    final Map<WebSocket, Integer> subscribers = new LinkedHashMap<>();
    /** The votes recorded for each poll id. */
    final Map<Integer, List<JSONObject>> votes = new HashMap<>();

    public EventServer(String host, int port, File data) throws IOException, JSONException {
        super(host, port);
        folder = data.getAbsoluteFile().getParentFile();
        JSONArray list = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            events.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i));
        }
    }

    /** Usage: EventServer [port] [data file]; listens on 127.0.0.1 and reads the host's actions. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1880;
        EventServer server = new EventServer("127.0.0.1", port, new File(args.length > 1 ? args[1] : "stubs/events.json"));
        server.start(0, false);
        System.out.println("Stub event server on 127.0.0.1:" + port + ", events " + server.events.keySet());
        System.out.println("Type: publish CODE N | results CODE N | end CODE | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("publish")) {
                    server.publish(words[1], Integer.parseInt(words[2]));
                } else if (words[0].equals("results")) {
                    server.publishResults(words[1], Integer.parseInt(words[2]));
                } else if (words[0].equals("end")) {
                    server.end(words[1]);
                } else if (!words[0].isEmpty()) {
                    System.out.println("unknown action: " + line);
                }
            } catch (RuntimeException | JSONException e) {
                System.out.println("failed: " + e);
            }
        }
        server.stop();
    }

    /** The event of this code, or null when the code is unknown or its event has ended. */
    synchronized JSONObject open(String code) {
        return ended.contains(code) ? null : events.get(code);
    }

    synchronized JSONObject openById(int eventId) {
        for (JSONObject event : events.values()) {
            if (event.optInt("event_id") == eventId) {
                return open(event.optString("code"));
            }
        }
        return null;
    }

    /** Pushes poll n (from 1) of the event to its joined participants; returns how many got it. */
    public synchronized int publish(String code, int n) throws JSONException {
        JSONObject event = events.get(code);
        JSONObject poll = event.getJSONArray("polls").getJSONObject(n - 1);
        JSONObject message = new JSONObject();
        message.put("event_id", event.getInt("event_id"));
        message.put("poll_id", poll.getInt("poll_id"));
        message.put("polltype", new JSONObject().put("poll_type", poll.getString("poll_type")));
        message.put("poll_seq_no", "Q" + n);
        String question = poll.getString("poll_question");
        message.put("poll_question", poll.getString("poll_type").equals("image")
                ? "http://" + getHostname() + ":" + getListeningPort() + "/" + question : question);
        message.put("poll_options", options(poll));
        message.put("min_number", poll.optInt("min_number"));
        message.put("max_number", poll.optInt("max_number"));
        int sent = 0;
        for (Map.Entry<WebSocket, JSONObject> participant : participants.entrySet()) {
            if (participant.getValue().optInt("event_id") == event.getInt("event_id") && send(participant.getKey(), message)) {
                sent++;
            }
        }
        System.out.println("published " + message);
        return sent;
    }

    /** The options of a poll; none for a poll without choices. */
    static JSONArray options(JSONObject poll) {
        return poll.has("poll_options") ? poll.optJSONArray("poll_options") : new JSONArray();
    }

    /**
     * Sends the results of poll n (from 1), computed from its votes, to the event's subscribers;
     * returns how many got them.
     */
    public synchronized int publishResults(String code, int n) throws JSONException {
        JSONObject event = events.get(code);
        JSONObject poll = event.getJSONArray("polls").getJSONObject(n - 1);
        List<JSONObject> cast = votes.getOrDefault(poll.getInt("poll_id"), new ArrayList<>());
        JSONArray options = options(poll);
        int[] counts = new int[options.length()];
        int total = 0;
        for (JSONObject vote : cast) {
            JSONArray chosen = vote.getJSONArray("option_id");
            for (int c = 0; c < chosen.length(); c++) {
                for (int o = 0; o < options.length(); o++) {
                    if (options.getJSONObject(o).getInt("id") == chosen.getInt(c)) {
                        counts[o]++;
                        total++;
                    }
                }
            }
        }
        JSONArray rows = new JSONArray();
        for (int o = 0; o < options.length(); o++) {
            rows.put(new JSONObject()
                    .put("total_votes", total)
                    .put("perc", total == 0 ? 0 : counts[o] * 100.0 / total)
                    .put("choice", options.getJSONObject(o).getString("choice"))
                    .put("Vote", counts[o]));
        }
        JSONObject results = new JSONObject().put("results", new JSONArray().put(new JSONObject()
                .put("poll_id", poll.getInt("poll_id"))
                .put("participants", cast.size())
                .put("poll_question", poll.getString("poll_question"))
                .put("poll_results", rows)));
        System.out.println("results " + results);
        return toSubscribers(event.getInt("event_id"), results);
    }

    /** Ends the event: its code no longer validates, and its subscribers get the session end. */
    public synchronized void end(String code) throws JSONException {
        int eventId = events.get(code).getInt("event_id");
        ended.add(code);
        toSubscribers(eventId, new JSONObject().put("sessionEnd", true));
        participants.values().removeIf(join -> join.optInt("event_id") == eventId);
        subscribers.values().removeIf(id -> id == eventId);
        System.out.println("ended " + code);
    }

    /** The join messages of the participants of this event who are still in it. */
    public synchronized List<JSONObject> participants(String code) {
        List<JSONObject> joined = new ArrayList<>();
        for (JSONObject join : participants.values()) {
            if (join.optInt("event_id") == events.get(code).optInt("event_id")) {
                joined.add(join);
            }
        }
        return joined;
    }

    /** How many result sockets subscribed to this event. */
    public synchronized int subscribed(String code) {
        return (int) subscribers.values().stream().filter(id -> id == events.get(code).optInt("event_id")).count();
    }

    /** The votes recorded for this poll id. */
    public synchronized List<JSONObject> votes(int pollId) {
        return new ArrayList<>(votes.getOrDefault(pollId, new ArrayList<>()));
    }

    int toSubscribers(int eventId, JSONObject message) {
        int sent = 0;
        for (Map.Entry<WebSocket, Integer> subscriber : subscribers.entrySet()) {
            if (subscriber.getValue() == eventId && send(subscriber.getKey(), message)) {
                sent++;
            }
        }
        return sent;
    }

    static boolean send(WebSocket socket, JSONObject message) {
        try {
            socket.send(message.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals("/validateCodeExpiree")) {
                List<String> codes = session.getParameters().get("joining_code");
                JSONObject event = open(codes == null ? "" : codes.get(0));
                JSONObject result = new JSONObject();
                if (event != null) {
                    for (String key : new String[]{"event_id", "title", "description", "mode_status"}) {
                        result.put(key, event.get(key));
                    }
                }
                return json(new JSONObject().put("success", event != null).put("result", result));
            }
            if (uri.startsWith("/HosterApp/rest/admin/validateCode/")) {
                JSONObject event = open(uri.substring("/HosterApp/rest/admin/validateCode/".length()));
                if (event == null) {
                    return json(new JSONObject().put("success", "invalid"));
                }
                return json(new JSONObject().put("success", "valid").put("event_id", event.get("event_id"))
                        .put("title", event.get("title")).put("description", event.get("description")));
            }
            File image = new File(folder, uri.substring(1));
            if (imageNamed(uri.substring(1)) && image.isFile()) {
                return newFixedLengthResponse(Response.Status.OK, "image/png", new FileInputStream(image), image.length());
            }
        } catch (JSONException | IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + uri);
    }

    /** Whether an image poll of some event names this file. */
    synchronized boolean imageNamed(String name) {
        for (JSONObject event : events.values()) {
            JSONArray polls = event.optJSONArray("polls");
            for (int i = 0; polls != null && i < polls.length(); i++) {
                JSONObject poll = polls.optJSONObject(i);
                if (poll.optString("poll_type").equals("image") && poll.optString("poll_question").equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Endpoint(handshake);
    }

    /** One app socket; what it receives depends on the end point that it opened. */
    class Endpoint extends WebSocket {
        final String path;

        Endpoint(IHTTPSession handshake) {
            super(handshake);
            path = handshake.getUri();
        }

        @Override
        protected void onOpen() {
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            synchronized (EventServer.this) {
                try {
                    JSONObject message = new JSONObject(frame.getTextPayload());
                    System.out.println(path + " got " + message);
                    if (message.optString("status").equals("End")) {
                        participants.remove(this);
                        subscribers.remove(this);
                    } else if (path.endsWith("/HosterEndPoint")) {
                        if (openById(message.optInt("event_id")) == null) {
                            EventServer.send(this, new JSONObject().put("success", "invalid"));
                        } else {
                            participants.put(this, message);
                        }
                    } else if (path.endsWith("/HosterResultEndPoint")) {
                        subscribers.put(this, message.optInt("event_id"));
                    } else if (path.endsWith("/HosterVoteEndPoint")) {
                        votes.computeIfAbsent(message.getInt("poll_id"), id -> new ArrayList<>()).add(message);
                    }
                } catch (JSONException e) {
                    System.out.println(path + " ignored " + frame.getTextPayload() + ": " + e.getMessage());
                }
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            synchronized (EventServer.this) {
                participants.remove(this);
                subscribers.remove(this);
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
