// Stand-in for the app's server: the REST operations (IApi, WallApiService) and the user and chat
// websockets that the jobs use, kept in memory and answered from what it was sent. It listens on
// 127.0.0.1 on a free port (OkHttp's MockWebServer does the HTTP and websocket work).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StubServer extends Dispatcher {

    /** Phone codes asked for within a minute before the server answers 429. */
    static final int CODE_REQUESTS_PER_MINUTE = 3;

    private final MockWebServer web = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, List<Long>> codeRequests = new LinkedHashMap<>();
    private final Map<String, String[]> emailAccounts = new LinkedHashMap<>();
    private final Map<Long, JsonObject> chats = new LinkedHashMap<>();
    private final Map<Long, List<Long>> members = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<Long, JsonObject> uploads = new LinkedHashMap<>();
    private final Map<Long, byte[]> files = new LinkedHashMap<>();
    private final Map<Long, JsonObject> stickerPacks = new LinkedHashMap<>();
    private final Map<Long, JsonArray> packStickers = new LinkedHashMap<>();
    private final JsonArray stickerTags = new JsonArray();
    private final JsonArray stickerCategories = new JsonArray();
    private final Map<Long, JsonObject> animationGroups = new LinkedHashMap<>();
    private final JsonArray arModels = new JsonArray();
    private final Map<Long, List<Long>> follows = new LinkedHashMap<>();
    private final Map<Long, List<Long>> blacklists = new LinkedHashMap<>();
    private final Map<Long, JsonObject> wallPosts = new LinkedHashMap<>();
    private final Map<Long, JsonArray> comments = new LinkedHashMap<>();
    private final Map<Long, List<Long>> likes = new LinkedHashMap<>();
    private final Map<Long, List<Long>> playedPins = new LinkedHashMap<>();
    private final List<JsonObject> pins = new ArrayList<>();
    private final Map<Long, JsonObject> privacies = new LinkedHashMap<>();
    private final JsonArray stories = new JsonArray();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final JsonObject settings = new JsonObject();
    private final Map<Long, Double> userChanged = new LinkedHashMap<>();
    private final Map<Long, List<String>> pushTokens = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final JsonArray tutorMessages = new JsonArray();
    private final Map<Long, List<String>> stickerSearches = new LinkedHashMap<>();
    /** The numbers each user's phonebook uploads named, in order. */
    private final Map<Long, List<String>> phonebooks = new LinkedHashMap<>();
    private final List<Client> userSockets = new CopyOnWriteArrayList<>();
    private final List<Client> chatSockets = new CopyOnWriteArrayList<>();
    private final List<Client> callSockets = new CopyOnWriteArrayList<>();
    private long nextId = 1000;
    /** The time of the last message posted, in milliseconds. */
    private long lastCreated;

    /** The art names of the stickers that ship with the app, a row for each preset pack in id order. */
    private static final String[][] PRESET_ART = {
            {"flying_kiss", "angry_normal", "watch_broken", "crazy_cry", "sleep", "honey"},
            {"boring", "dont_know", "demon", "winking", "wild", "kamano"},
            {"snap_thumb_up_loice", "snap_thumb_down_unloice", "snap_big_wonder", "snap_fun_roll"}};

    private static final class Client {
        final long userId;
        final long chatId;
        volatile WebSocket socket;

        Client(long userId, long chatId) {
            this.userId = userId;
            this.chatId = chatId;
        }
    }

    /** Starts listening on 127.0.0.1 and returns the base, such as http://127.0.0.1:40123. */
    public String start() throws IOException {
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        // the catalogue starts with the packs the app treats as preset (their art ships with it);
        // made once the port is known, which the stickers' file URLs carry
        int row = 0;
        for (long id = 1; row < PRESET_ART.length; id++) {
            if (!com.cysavik.database1.StickerPack.isPresetPack(id)) continue;
            String[] names = new String[PRESET_ART[row].length];
            for (int i = 0; i < names.length; i++) names[i] = com.cysavik.database2.Sticker.NAME_PREFIX + PRESET_ART[row][i];
            addStickerPack(id, "Pack " + id, names);
            row++;
        }
        return "http://127.0.0.1:" + web.getPort();
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    public int port() {
        return web.getPort();
    }

    // ---- what a person or a test does outside the app: read an SMS, open an account ----

    /** The code last sent to this phone by SMS or call, as the phone's owner would read it. */
    public synchronized String codeSentTo(String phone) {
        return codes.get(phone);
    }

    /** Opens an e-mail account (as the sign-up on the web would) and returns its user id. */
    public synchronized long registerEmailAccount(String email, String password, String fullName) {
        long id = newUser(null, fullName).get("id").getAsLong();
        emailAccounts.put(email, new String[]{password, String.valueOf(id)});
        users.get(id).addProperty("email", email);
        return id;
    }

    /** Signs a user in by phone as another device would and returns its auth token. */
    public synchronized String signInByPhone(String phone) {
        JsonObject user = userByPhone(phone);
        if (user == null) user = newUser(phone, phone);
        return newToken(user.get("id").getAsLong());
    }

    /** Whether the user has a socket open in the chat's call room. */
    public boolean inCallRoom(long userId, long chatId) {
        for (Client client : callSockets) {
            if (client.userId == userId && client.chatId == chatId) return true;
        }
        return false;
    }

    /** Ends a session on the server's side (as an operator or a sign-out elsewhere would). */
    public synchronized void revoke(String token) {
        tokens.remove(token);
    }

    public synchronized long userIdOf(String token) {
        Long id = tokens.get(token);
        return id == null ? -1 : id;
    }

    /** The city-tour pins this user has played (seen in AR), in the order they were marked. */
    public synchronized List<Long> pinsPlayedBy(long userId) {
        return new ArrayList<>(playedPins.getOrDefault(userId, Collections.emptyList()));
    }

    /** Adds a city-tour pin (an AR model shown at a place) to the server's data; returns its id. */
    public synchronized long addPin(double lat, double lng, String title, String modelName) {
        JsonObject pin = new JsonObject();
        pin.addProperty("id", ++nextId);
        pin.addProperty("lat", lat);
        pin.addProperty("lng", lng);
        pin.addProperty("title", title);
        pin.addProperty("type", "model");
        pin.addProperty("model_name", modelName);
        pins.add(pin);
        return nextId;
    }

    /** Adds a sticker pack with the given sticker ids to the catalogue. */
    public synchronized long addStickerPack(String name, int stickers) {
        String[] names = new String[stickers];
        for (int i = 0; i < stickers; i++) names[i] = name + " " + (i + 1);
        return addStickerPack(name, names);
    }

    /** Adds a sticker pack whose stickers carry the given names (e.g. "sticker_hello"). */
    public synchronized long addStickerPack(String name, String... stickerNames) {
        return addStickerPack(++nextId, name, stickerNames);
    }

    private long addStickerPack(long id, String name, String... stickerNames) {
        int stickers = stickerNames.length;
        JsonObject pack = new JsonObject();
        pack.addProperty("id", id);
        pack.addProperty("name", name);
        pack.addProperty("active", true);
        pack.addProperty("updated", now());
        pack.addProperty("stickers_count", stickers);
        // the store compares a stored pack's description with the server's (StoreActivity.syncPacks)
        pack.addProperty("short_description", stickers + " stickers");
        pack.addProperty("description", name + ": " + String.join(", ", stickerNames));
        // its icon, made from the catalogue when asked for, as its stickers' previews are
        pack.addProperty("preview", "http://127.0.0.1:" + web.getPort() + "/media/sticker_pack_previews/" + id);
        JsonArray list = new JsonArray();
        for (int i = 0; i < stickers; i++) {
            JsonObject sticker = new JsonObject();
            sticker.addProperty("id", ++nextId);
            sticker.addProperty("group", id);
            sticker.addProperty("name", stickerNames[i]);
            sticker.addProperty("visible", true);
            sticker.addProperty("position", i);
            // its frames (a zip) and its preview picture, made from the catalogue when asked for
            sticker.addProperty("file_url", "http://127.0.0.1:" + web.getPort() + "/media/sticker_files/" + nextId);
            sticker.addProperty("preview", "http://127.0.0.1:" + web.getPort() + "/media/sticker_previews/" + nextId);
            list.add(sticker);
        }
        stickerPacks.put(id, pack);
        packStickers.put(id, list);
        return id;
    }

    /** Adds a group of video-effect animations (the editor shows group 1) and returns its id. */
    public synchronized long addAnimationGroup(long id, String name, String... animations) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("name", name);
        JsonArray list = new JsonArray();
        for (String a : animations) {
            JsonObject animation = new JsonObject();
            animation.addProperty("id", ++nextId);
            animation.addProperty("name", a);
            animation.addProperty("group_id", id);
            animation.addProperty("file_url", "http://127.0.0.1:" + web.getPort() + "/media/animations/" + nextId);
            list.add(animation);
        }
        group.add("animations", list);
        animationGroups.put(id, group);
        return id;
    }

    /** Adds an AR model (an exhibit of the camera editor) to the list the server gives; returns its id. */
    public synchronized long addArModel(String name) {
        JsonObject model = new JsonObject();
        model.addProperty("id", ++nextId);
        model.addProperty("name", name);
        model.addProperty("file_url", "http://127.0.0.1:" + web.getPort() + "/media/ar_models/" + nextId);
        model.addProperty("position", arModels.size());
        model.addProperty("updated", now());
        arModels.add(model);
        return nextId;
    }

    /** Ids of the stickers of a pack, in order. */
    public synchronized List<Long> stickerIdsOf(long pack) {
        List<Long> ids = new ArrayList<>();
        for (JsonElement s : packStickers.get(pack)) ids.add(s.getAsJsonObject().get("id").getAsLong());
        return ids;
    }

    /** Adds a search tag naming some stickers and returns its id. */
    public synchronized long addStickerTag(String name, long... stickerIds) {
        JsonObject tag = new JsonObject();
        tag.addProperty("id", ++nextId);
        tag.addProperty("name", name);
        tag.addProperty("updated", now());
        JsonArray ids = new JsonArray();
        for (long s : stickerIds) ids.add(String.valueOf(s));
        tag.add("stickers_ids", ids);
        stickerTags.add(tag);
        return nextId;
    }

    /** Adds a search category that shows the stickers of a tag and returns its id. */
    public synchronized long addStickerCategory(String name, long tagId) {
        JsonObject category = new JsonObject();
        category.addProperty("id", ++nextId);
        category.addProperty("name", name);
        category.addProperty("tag_id", tagId);
        stickerCategories.add(category);
        return nextId;
    }

    /** Sets the stickers the server predicts as answers to a sticker. */
    public synchronized void setPredictions(long stickerId, long... predicted) {
        JsonArray ids = new JsonArray();
        for (long p : predicted) ids.add(p);
        sticker(stickerId).add("predictions", ids);
    }

    /** The texts this user's sticker search found nothing for, as the app reported them. */
    public synchronized List<String> stickerSearchesBy(long userId) {
        return new ArrayList<>(stickerSearches.getOrDefault(userId, Collections.emptyList()));
    }

    /** The numbers this user's phonebook uploads named, in order. */
    public synchronized List<String> phonebookOf(long userId) {
        return new ArrayList<>(phonebooks.getOrDefault(userId, Collections.emptyList()));
    }

    /** Sets the builds in the settings: at or below primary an update is required, at or below secondary offered. */
    public synchronized void setBuildNumbers(int primary, int secondary) {
        settings.addProperty("primary_value", primary);
        settings.addProperty("secondary_value", secondary);
    }

    /** Sets the tutor's messages for one step of the tutorial (such as "welcome"), in order. */
    public synchronized void setTutorMessages(String action, String... texts) {
        JsonArray data = new JsonArray();
        for (int i = 0; i < texts.length; i++) {
            JsonObject message = new JsonObject();
            message.addProperty("key", action + "_" + i);
            message.addProperty("text", texts[i]);
            data.add(message);
        }
        for (int i = 0; i < tutorMessages.size(); i++) {
            if (tutorMessages.get(i).getAsJsonObject().get("action").getAsString().equals(action)) tutorMessages.remove(i--);
        }
        JsonObject step = new JsonObject();
        step.addProperty("action", action);
        step.add("data", data);
        tutorMessages.add(step);
    }

    /** Forgets the push tokens of a user's devices, as the server does when pushes to them bounce. */
    public synchronized void dropPushTokens(long userId) {
        pushTokens.remove(userId);
    }

    /** The push tokens registered for this user's devices. */
    public synchronized List<String> pushTokensOf(long userId) {
        return new ArrayList<>(pushTokens.getOrDefault(userId, Collections.emptyList()));
    }

    // ---- HTTP ----

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String full = request.getPath();
        String path = full.contains("?") ? full.substring(0, full.indexOf('?')) : full;
        Map<String, String> query = form(full.contains("?") ? full.substring(full.indexOf('?') + 1) : "");
        // REST paths carry a language segment first: /en/api/2.0/...
        if (!path.startsWith("/ws/")) path = path.replaceFirst("^/[a-z]{2}/", "/");
        try {
            if (path.startsWith("/ws/1.0/")) return socket(request, path);
            // Google's Directions API, for the app's cysavik.directions setting (no user token)
            if (path.equals("/maps/api/directions/json")) return directions(query);
            String method = request.getMethod();
            byte[] raw = request.getBody().readByteArray();
            String body = new String(raw, StandardCharsets.UTF_8);
            if (path.startsWith("/api/2.0/auth/")) return auth(method, path, request, body);
            // uploaded files are served to anyone with their URL, as a file host would
            if (path.startsWith("/media/")) return media(path);
            long me = userIdOf(token(request));
            if (me < 0) return error(401, "Invalid token.", null, "AuthenticationFailed");
            return api(me, method, path, query, request, body, raw);
        } catch (RuntimeException e) {
            return error(400, String.valueOf(e.getMessage()), null, null);
        }
    }

    private MockResponse auth(String method, String path, RecordedRequest request, String body) {
        Map<String, String> f = form(body);
        if (path.equals("/api/2.0/auth/phone/") || path.equals("/api/2.0/auth/phone/call/")) {
            String phone = f.get("phone");
            if (phone == null || phone.isEmpty()) return error(400, "Phone is required.", null, null);
            long now = System.currentTimeMillis();
            List<Long> asked = codeRequests.computeIfAbsent(phone, k -> new ArrayList<>());
            asked.removeIf(t -> now - t > 60_000);
            if (asked.size() >= CODE_REQUESTS_PER_MINUTE) {
                JsonObject e = errorBody("Request was throttled.", null, "Throttled");
                e.addProperty("wait", (60_000 - (now - asked.get(0))) / 1000 + 1);
                return json(429, e);
            }
            asked.add(now);
            codes.put(phone, String.format("%04d", random.nextInt(10000)));
            return new MockResponse().setResponseCode(204);
        }
        if (path.equals("/api/2.0/auth/phone/confirm/")) {
            String phone = f.get("phone");
            String code = codes.get(phone);
            if (code == null || !code.equals(f.get("code"))) return error(400, "Wrong code.", null, "WrongCode");
            codes.remove(phone);
            JsonObject user = userByPhone(phone);
            boolean isNew = user == null;
            if (isNew) user = newUser(phone, "");
            return json(200, session(user.get("id").getAsLong(), isNew));
        }
        if (path.equals("/api/2.0/auth/email/")) {
            String[] account = emailAccounts.get(f.get("email"));
            if (account == null || !account[0].equals(f.get("password"))) {
                return error(400, "Unable to log in with provided credentials.", null, "WrongCredentials");
            }
            return json(200, session(Long.parseLong(account[1]), false));
        }
        if (path.equals("/api/2.0/auth/email/restore/")) {
            if (!emailAccounts.containsKey(f.get("email"))) return error(404, "Not found.", null, null);
            codes.put(f.get("email"), String.format("%06d", random.nextInt(1000000)));
            return new MockResponse().setResponseCode(204);
        }
        if (path.equals("/api/2.0/auth/email/restore/confirm/")) {
            for (Map.Entry<String, String[]> account : emailAccounts.entrySet()) {
                if (f.get("code") != null && f.get("code").equals(codes.get(account.getKey()))) {
                    codes.remove(account.getKey());
                    account.getValue()[0] = f.get("password");
                    return new MockResponse().setResponseCode(204);
                }
            }
            return error(400, "Wrong code.", null, "WrongCode");
        }
        Matcher m = Pattern.compile("/api/2.0/auth/social/([^/]+)/").matcher(path);
        if (m.matches()) {
            // The social network can't be asked here: its access token is taken as the account key.
            if (obj(body).get("access_token").getAsString().trim().isEmpty()) return error(400, "Invalid access token.", null, null);
            String key = m.group(1) + ":" + obj(body).get("access_token").getAsString();
            JsonObject user = userByPhone(key);
            boolean isNew = user == null;
            if (isNew) user = newUser(key, "");
            JsonObject s = session(user.get("id").getAsLong(), isNew);
            s.addProperty("count", 0);
            return json(200, s);
        }
        return error(404, "Not found.", null, null);
    }

    private MockResponse api(long me, String method, String path, Map<String, String> query, RecordedRequest request, String body, byte[] raw) {
        Matcher m;
        // users
        if (path.equals("/api/2.0/users/self/")) {
            if (method.equals("PATCH")) {
                JsonObject user = users.get(me);
                for (Map.Entry<String, String> e : form(body).entrySet()) {
                    if (e.getKey().equals("full_name") && e.getValue().trim().length() < 2) {
                        JsonObject err = errorBody("Full name is too short.", null, null);
                        JsonArray a = new JsonArray();
                        a.add("TooShort");
                        err.add("full_name", a);
                        return json(400, err);
                    }
                    user.addProperty(e.getKey(), e.getValue());
                    // a new avatar's thumbnail is a small copy of the uploaded picture
                    if (e.getKey().equals("avatar")) user.addProperty("avatar_thumbnail", thumbnail(e.getValue()));
                    userChanged.put(me, System.currentTimeMillis() / 1000.0);
                }
            }
            // my own user carries my privacy settings, which the app keeps from it
            JsonObject self = users.get(me).deepCopy();
            for (Map.Entry<String, JsonElement> e : privacies.getOrDefault(me, new JsonObject()).entrySet()) self.add(e.getKey(), e.getValue());
            return json(200, self);
        }
        if ((m = match("/api/2.0/users/(\\d+)/", path)) != null) {
            JsonObject user = users.get(id(m));
            return user == null ? error(404, "Not found.", null, null) : json(200, withOnline(user));
        }
        if ((m = match("/api/2.0/users/(\\d+)/follow/", path)) != null) {
            List<Long> list = follows.computeIfAbsent(me, k -> new ArrayList<>());
            if (!list.contains(id(m))) list.add(id(m));
            return new MockResponse().setResponseCode(201);
        }
        if ((m = match("/api/2.0/users/(\\d+)/follows/", path)) != null) {
            return json(200, page(usersOf(follows.getOrDefault(id(m), Collections.emptyList()))));
        }
        if ((m = match("/api/2.0/users/(\\d+)/blacklist/", path)) != null) {
            List<Long> list = blacklists.computeIfAbsent(me, k -> new ArrayList<>());
            if (method.equals("DELETE")) list.remove(id(m));
            else if (!list.contains(id(m))) list.add(id(m));
            return new MockResponse().setResponseCode(method.equals("DELETE") ? 204 : 201);
        }
        if (path.equals("/api/2.0/users/self/blacklist/")) {
            return json(200, page(usersOf(blacklists.getOrDefault(me, Collections.emptyList()))));
        }
        if (path.equals("/api/2.0/users/search/")) {
            String text = obj(body).get("text").getAsString().toLowerCase();
            JsonArray found = new JsonArray();
            for (JsonObject u : users.values()) {
                String name = u.has("full_name") ? u.get("full_name").getAsString().toLowerCase() : "";
                if (u.get("id").getAsLong() != me && !text.isEmpty() && name.contains(text)) found.add(u);
            }
            JsonObject r = new JsonObject();
            r.add("users", found);
            return json(200, r);
        }
        if (path.equals("/api/2.0/users/phonebook/")) {
            JsonArray found = new JsonArray();
            for (JsonElement phone : obj(body).getAsJsonArray("phones")) {
                phonebooks.computeIfAbsent(me, k -> new ArrayList<>()).add(phone.getAsString());
                JsonObject u = userByPhone(phone.getAsString());
                if (u != null && u.get("id").getAsLong() != me) found.add(u);
            }
            return json(200, found);
        }
        if (path.equals("/api/2.0/users/updates/")) {
            // me, those I follow and those I share a chat with, changed at or after the time the
            // server gave with its last answer (a change in that same instant came after it)
            double since = Double.parseDouble(query.getOrDefault("since", "0"));
            JsonArray changed = new JsonArray();
            for (Map.Entry<Long, Double> e : userChanged.entrySet()) {
                long id = e.getKey();
                if (e.getValue() >= since && (id == me || follows.getOrDefault(me, Collections.emptyList()).contains(id)
                        || members.values().stream().anyMatch(l -> l.contains(me) && l.contains(id)))) changed.add(users.get(id));
            }
            JsonObject r = new JsonObject();
            r.add("users", changed);
            r.addProperty("server_time", System.currentTimeMillis() / 1000.0);
            return json(200, r);
        }
        if (path.equals("/api/2.0/users/suggested/")) {
            // people (no bots) I neither follow, nor blocked, nor share a chat with, past those the app shows
            JsonElement shown = obj(query.getOrDefault("filter", "{}")).get("exclude_ids");
            JsonArray found = new JsonArray();
            for (JsonObject u : users.values()) {
                long id = u.get("id").getAsLong();
                if (id == me || u.get("bot").getAsBoolean() || follows.getOrDefault(me, Collections.emptyList()).contains(id)
                        || blacklists.getOrDefault(me, Collections.emptyList()).contains(id) || (shown != null && shown.getAsJsonArray().contains(new JsonPrimitive(id)))
                        || members.values().stream().anyMatch(l -> l.contains(me) && l.contains(id))) continue;
                JsonObject s = new JsonObject();
                s.addProperty("id", id);
                s.add("name", u.get("full_name"));
                s.add("avatar", u.get("avatar"));
                found.add(s);
            }
            return json(200, page(found));
        }
        if (path.equals("/api/2.0/users/self/privacy/")) {
            // kept apart from the user: others' profiles must not carry the owner's privacy settings
            JsonObject privacy = obj(body);
            privacies.put(me, privacy);
            return json(200, privacy);
        }
        if (path.equals("/api/2.0/users/self/phone/") || path.equals("/api/2.0/users/self/phone/confirm/")) {
            JsonObject b = obj(body);
            if (b.has("phone")) {
                codes.put("add:" + me, String.format("%04d", random.nextInt(10000)));
                codes.put(b.get("phone").getAsString(), codes.get("add:" + me));
                users.get(me).addProperty("pending_phone", b.get("phone").getAsString());
                return new MockResponse().setResponseCode(204);
            }
            if (!b.get("code").getAsString().equals(codes.get("add:" + me))) return error(400, "Wrong code.", null, "WrongCode");
            users.get(me).add("phone", users.get(me).remove("pending_phone"));
            userChanged.put(me, System.currentTimeMillis() / 1000.0);
            return new MockResponse().setResponseCode(204);
        }
        if ((m = match("/api/2.0/users/(\\d+)/chat/", path)) != null) return json(200, chatJson(twosome(me, id(m)), me));
        if ((m = match("/api/2.0/users/(\\d+)/chat/suggested/", path)) != null) {
            // a chat opened with a suggested user names him who opened it, until the other accepts it
            long chatId = twosome(me, id(m));
            if (!chats.get(chatId).has("inviter")) chats.get(chatId).addProperty("inviter", me);
            return json(200, chatJson(chatId, me));
        }
        if ((m = match("/api/2.0/users/(\\d+)/call/", path)) != null) {
            long chatId = twosome(me, id(m));
            JsonObject call = new JsonObject();
            call.addProperty("type", "call");
            call.addProperty("call_type", obj(body).get("type").getAsString());
            call.addProperty("chat_id", chatId);
            call.addProperty("time", now());
            call.addProperty("user_id", me);
            sendToUser(id(m), call);
            return new MockResponse().setResponseCode(204);
        }
        // chats
        if (path.equals("/api/2.0/chats/")) {
            if (method.equals("POST")) return json(201, chatJson(groupChat(me, request, body), me));
            JsonArray list = new JsonArray();
            for (Long chatId : chats.keySet()) if (members.get(chatId).contains(me)) list.add(chatJson(chatId, me));
            return json(200, page(list));
        }
        if (path.equals("/api/2.0/chats/bot/")) {
            JsonObject bot = null;
            for (JsonObject u : users.values()) if (u.get("bot").getAsBoolean()) bot = u;
            if (bot == null) {
                bot = newUser(null, "Tutor");
                bot.addProperty("bot", true);
                // the app knows the tutor by its id, 1 (User.TUTOR_USER_ID)
                users.remove(bot.get("id").getAsLong());
                bot.addProperty("id", 1L);
                users.put(1L, bot);
            }
            return json(200, chatJson(twosome(me, bot.get("id").getAsLong()), me));
        }
        if ((m = match("/api/2.0/chats/(\\d+)/(.*)", path)) != null) {
            long chatId = id(m);
            if (!chats.containsKey(chatId) || !members.get(chatId).contains(me)) return error(404, "Not found.", null, null);
            return chat(me, chatId, method, m.group(2), query, request, body);
        }
        // messages
        if (path.equals("/api/2.0/messages/")) {
            double since = query.containsKey("updated_gt") ? Double.parseDouble(query.get("updated_gt")) : 0;
            JsonArray results = new JsonArray();
            // server_time is whole seconds: a message of the second the last answer gave may have come after it
            for (JsonObject msg : messages.values()) {
                if (members.get(msg.get("chat").getAsLong()).contains(me) && msg.get("updated").getAsDouble() >= since) results.add(msg);
            }
            JsonObject r = page(results);
            r.add("updates", new JsonArray());
            r.addProperty("server_time", now());
            return json(200, r);
        }
        if ((m = match("/api/2.0/messages/(read|delivered|played)/", path)) != null) return mark(me, m.group(1), obj(body));
        if (path.equals("/api/2.0/messages/remove/")) {
            for (JsonElement id : obj(body).getAsJsonArray("messages")) {
                JsonObject msg = messages.get(id.getAsString());
                if (msg != null && msg.get("owner_id").getAsLong() == me) messages.remove(id.getAsString());
            }
            return new MockResponse().setResponseCode(204);
        }
        if ((m = match("/api/2.0/messages/([^/]+)/", path)) != null) {
            JsonArray r = new JsonArray();
            JsonObject msg = messages.get(m.group(1));
            if (msg != null && members.get(msg.get("chat").getAsLong()).contains(me)) r.add(msg);
            return json(200, r);
        }
        // storage
        if ((m = match("/api/2.0/storage/(images|videos|audios)/", path)) != null) {
            long id = ++nextId;
            JsonObject file = new JsonObject();
            file.addProperty("id", id);
            file.addProperty("url", "http://127.0.0.1:" + web.getPort() + "/media/" + m.group(1) + "/" + id);
            file.addProperty("size", request.getBodySize());
            Matcher duration = Pattern.compile("name=\"duration\"[^\\n]*\\r?\\n(?:[^\\n]*\\r?\\n)*?\\r?\\n([0-9.]+)").matcher(body);
            if (duration.find()) file.addProperty("duration", Double.parseDouble(duration.group(1)));
            uploads.put(id, file);
            files.put(id, filePart(request, raw, "(?!preview\")[^\"]+"));
            // a video's thumbnail: the preview the app sends with it, or a placeholder frame
            if (m.group(1).equals("videos")) {
                byte[] preview = filePart(request, raw, "preview");
                files.put(++nextId, preview.length > 0 ? preview : frame(id, 240));
                file.addProperty("thumbnail", "http://127.0.0.1:" + web.getPort() + "/media/thumbnails/" + nextId);
            }
            return json(201, file);
        }
        // stickers
        if (path.equals("/api/2.0/stickers/groups/")) return json(200, gson.toJsonTree(stickerPacks.values()));
        if ((m = match("/api/2.0/stickers/groups/(\\d+)/", path)) != null) {
            if (!stickerPacks.containsKey(id(m))) return error(404, "Not found.", null, null);
            JsonObject r = stickerPacks.get(id(m)).deepCopy();
            r.add("stickers", packStickers.get(id(m)));
            return json(200, r);
        }
        if ((m = match("/api/2.0/stickers/groups/(\\d+)/(activate|deactivate)/", path)) != null) {
            if (!stickerPacks.containsKey(id(m))) return error(404, "Not found.", null, null);
            stickerPacks.get(id(m)).addProperty("active", m.group(2).equals("activate"));
            return new MockResponse().setResponseCode(204);
        }
        if ((m = match("/api/2.0/stickers/(\\d+)/", path)) != null) {
            JsonObject sticker = sticker(id(m));
            return sticker == null ? error(404, "Not found.", null, null) : json(200, sticker);
        }
        if ((m = match("/api/2.0/stickers/(\\d+)/prediction/", path)) != null) {
            // the sticker a user answered this one with becomes its first predicted answer
            JsonObject sticker = sticker(id(m));
            long answer = obj(body).get("sticker_id").getAsLong();
            if (sticker == null || sticker(answer) == null) return error(404, "Not found.", null, null);
            JsonArray predictions = new JsonArray();
            predictions.add(answer);
            if (sticker.has("predictions")) for (JsonElement p : sticker.getAsJsonArray("predictions")) if (p.getAsLong() != answer) predictions.add(p);
            sticker.add("predictions", predictions);
            return json(200, sticker);
        }
        if ((m = match("/api/2.0/stickers/search/(\\w+)/", path)) != null) {
            String text = obj(body).has("text") ? obj(body).get("text").getAsString() : "";
            if (text.trim().isEmpty()) return error(400, "Text is required.", null, null);
            stickerSearches.computeIfAbsent(me, k -> new ArrayList<>()).add(m.group(1) + ":" + text);
            return new MockResponse().setResponseCode(201);
        }
        if ((m = match("/api/2.0/animations/groups/(\\d+)/", path)) != null) {
            JsonObject group = animationGroups.get(id(m));
            return group == null ? error(404, "Not found.", null, null) : json(200, group);
        }
        if (path.equals("/api/2.0/stickers/categories/")) return json(200, stickerCategories);
        if (path.equals("/api/2.0/stickers/tags/")) {
            double since = query.containsKey("since") ? Double.parseDouble(query.get("since")) : 0;
            JsonArray changed = new JsonArray();
            for (JsonElement t : stickerTags) if (t.getAsJsonObject().get("updated").getAsLong() >= (long) since) changed.add(t);
            return json(200, changed);
        }
        // others
        if (path.equals("/api/2.0/settings/")) {
            JsonObject s = settings.deepCopy();
            s.addProperty("user_id", me);
            return json(200, s);
        }
        if (path.equals("/api/2.0/stories/")) {
            JsonObject r = new JsonObject();
            r.addProperty("server_time", now());
            JsonArray since = new JsonArray();
            double from = query.containsKey("since") ? Double.parseDouble(query.get("since")) : 0;
            for (JsonElement st : stories) {
                JsonObject story = st.getAsJsonObject();
                // a message story is seen by the members of the message's chat, a profile story by those who may see the wall
                JsonObject message = story.get("type").getAsString().equals("message") ? messages.get(story.get("id").getAsString()) : null;
                boolean allowed = message != null ? members.get(message.get("chat").getAsLong()).contains(me)
                        : story.get("type").getAsString().equals("profile") && mayViewWall(story.get("owner_id").getAsLong(), me);
                if (story.get("updated").getAsDouble() >= from && story.get("owner_id").getAsLong() != me && allowed) since.add(story);
            }
            r.add("stories", since);
            return json(200, r);
        }
        if (path.equals("/api/2.0/feedback/")) {
            feedback.add(obj(body));
            return new MockResponse().setResponseCode(201);
        }
        if (path.equals("/api/2.0/devices/gcm/check/")) {
            JsonObject r = new JsonObject();
            r.addProperty("active", pushTokens.getOrDefault(me, Collections.emptyList()).contains(obj(body).get("registration_id").getAsString()));
            return json(200, r);
        }
        if (path.equals("/api/2.0/devices/info/")) {
            JsonObject device = obj(body);
            device.addProperty("user", me);
            devices.put(device.get("uuid").getAsString(), device);
            return json(200, device);
        }
        if ((m = match("/api/2.0/devices/(\\w+)/", path)) != null) {
            // gcm sends a form, tencent JSON; a token belongs to the last user who registered it
            String token = m.group(1).equals("gcm") ? form(body).get("registration_id") : obj(body).get("registration_id").getAsString();
            if (token == null || token.isEmpty()) return error(400, "registration_id is required.", null, null);
            for (List<String> list : pushTokens.values()) list.remove(token);
            pushTokens.computeIfAbsent(me, k -> new ArrayList<>()).add(token);
            return new MockResponse().setResponseCode(201);
        }
        if (path.equals("/api/2.0/tutor/")) return json(200, tutorMessages);
        if (path.equals("/api/2.0/ar/models/")) return json(200, arModels);
        if ((m = match("/api/2.0/pins/(\\d+)/played/", path)) != null) {
            playedPins.computeIfAbsent(me, k -> new ArrayList<>()).add(id(m));
            JsonObject r = new JsonObject();
            r.addProperty("id", id(m));
            r.addProperty("played", true);
            return json(200, r);
        }
        if (path.equals("/api/2.0/pins/") || path.equals("/api/2.0/pins/near/")) {
            // the box between the corners "from" and "to" ("lat,lng"), or the city around lat/lng
            boolean near = path.endsWith("/near/");
            String[] from = near ? null : query.get("from").split(",");
            String[] to = near ? null : query.get("to").split(",");
            JsonArray list = new JsonArray();
            for (JsonObject pin : pins) {
                double lat = pin.get("lat").getAsDouble(), lng = pin.get("lng").getAsDouble();
                boolean inside = near ? kmBetween(lat, lng, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng"))) <= PINS_NEAR_KM
                        : between(lat, from[0], to[0]) && between(lng, from[1], to[1]);
                if (!inside) continue;
                JsonObject p = pin.deepCopy();
                p.addProperty("viewed", playedPins.getOrDefault(me, Collections.emptyList()).contains(p.get("id").getAsLong()));
                list.add(p);
            }
            JsonObject r = new JsonObject();
            r.add("result", list);
            return json(200, r);
        }
        if (path.startsWith("/api/2.0/wall/") || path.matches("/api/2.0/users/(self|\\d+)/wall/")) return wall(me, method, path, body);
        return error(404, "Not found.", null, null);
    }

    private MockResponse chat(long me, long chatId, String method, String rest, Map<String, String> query, RecordedRequest request, String body) {
        JsonObject chat = chats.get(chatId);
        List<Long> who = members.get(chatId);
        Matcher m;
        if (rest.isEmpty()) {
            if (method.equals("PATCH")) {
                Map<String, String> parts = multipart(request, body);
                if (parts.containsKey("name")) chat.addProperty("name", parts.get("name"));
                chat.addProperty("avatar", parts.containsKey("avatar") ? "http://127.0.0.1:" + web.getPort() + "/media/avatar/" + chatId : null);
                return json(200, chatJson(chatId, me));
            }
            return json(200, chatJson(chatId, me));
        }
        if (rest.equals("socket/")) {
            JsonObject r = new JsonObject();
            r.addProperty("domain_name", "127.0.0.1:" + web.getPort());
            return json(200, r);
        }
        if (rest.equals("accept/")) {
            chat.add("inviter", JsonNull.INSTANCE);
            return new MockResponse().setResponseCode(204);
        }
        if (rest.equals("users/")) {
            for (JsonElement u : obj(body).getAsJsonArray("users")) if (!who.contains(u.getAsLong())) who.add(u.getAsLong());
            return new MockResponse().setResponseCode(204);
        }
        if (rest.equals("exclude/") || rest.equals("admin/")) {
            long user = obj(body).get("user").getAsLong();
            if (chat.get("admin").isJsonNull() || chat.get("admin").getAsLong() != me) return error(403, "You are not the admin.", "error", "PermissionDenied");
            if (rest.equals("exclude/")) who.remove(user);
            else chat.addProperty("admin", user);
            return json(200, chatJson(chatId, me));
        }
        if (rest.equals("leave/")) {
            who.remove(me);
            return new MockResponse().setResponseCode(204);
        }
        if (rest.equals("remove/") || rest.equals("clear/")) {
            messages.values().removeIf(msg -> msg.get("chat").getAsLong() == chatId);
            if (rest.equals("remove/")) who.remove(me);
            return new MockResponse().setResponseCode(204);
        }
        if (rest.equals("messages/")) {
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
            double before = query.containsKey("created_lt") ? Double.parseDouble(query.get("created_lt")) : Double.MAX_VALUE;
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject msg : messages.values()) {
                if (msg.get("chat").getAsLong() == chatId && msg.get("created").getAsDouble() < before) list.add(msg);
            }
            Collections.reverse(list);
            return json(200, gson.toJsonTree(list.subList(0, Math.min(limit, list.size()))));
        }
        if ((m = match("messages/(\\w+)/", rest)) != null) {
            if (m.group(1).equals("forward")) {
                JsonArray out = new JsonArray();
                for (JsonElement id : obj(body).getAsJsonObject("attachment").getAsJsonArray("ids")) {
                    JsonObject original = messages.get(id.getAsString());
                    if (original == null) continue;
                    JsonObject copy = original.deepCopy();
                    copy.addProperty("forward_id", original.get("id").getAsString());
                    out.add(post(me, chatId, copy));
                }
                return json(201, out);
            }
            JsonObject msg = obj(body);
            // the image and video endpoints store the kinds the app reads: loaded_image, loaded_video
            msg.addProperty("type", m.group(1).matches("image|video") ? "loaded_" + m.group(1) : m.group(1));
            return json(201, post(me, chatId, msg));
        }
        return error(404, "Not found.", null, null);
    }

    /** Stores a message sent by a user to a chat, fills its attachment and pushes it to the others. */
    private JsonObject post(long me, long chatId, JsonObject msg) {
        // seconds with their milliseconds, each message later than the one before
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        java.math.BigDecimal now = java.math.BigDecimal.valueOf(lastCreated, 3);
        msg.addProperty("id", UUID.randomUUID().toString());
        msg.addProperty("chat", chatId);
        msg.addProperty("owner_id", me);
        msg.addProperty("created", now);
        msg.addProperty("updated", now);
        msg.add("delivered_ids", new JsonObject());
        msg.add("read_ids", new JsonObject());
        msg.add("played_ids", new JsonObject());
        JsonObject attachment = msg.has("attachment") && msg.get("attachment").isJsonObject() ? msg.getAsJsonObject("attachment") : new JsonObject();
        if (attachment.has("image_id") || attachment.has("image_url")) {
            JsonObject upload = attachment.has("image_id") ? uploads.get(attachment.get("image_id").getAsLong()) : null;
            JsonObject image = new JsonObject();
            image.addProperty("id", upload == null ? ++nextId : upload.get("id").getAsLong());
            image.addProperty("file_url", upload == null ? attachment.get("image_url").getAsString() : upload.get("url").getAsString());
            msg.add("image", image);
        }
        if (attachment.has("video_id")) msg.add("video", media(attachment.get("video_id").getAsLong()));
        if (attachment.has("audio_id")) msg.add("audio", media(attachment.get("audio_id").getAsLong()));
        if (attachment.has("sticker_id")) msg.add("sticker", sticker(attachment.get("sticker_id").getAsLong()));
        if (attachment.has("user_id")) msg.add("to", users.get(attachment.get("user_id").getAsLong()));
        if (msg.get("type").getAsString().matches("ar|geo_ar")) msg.add("ar_object", attachment.has("ar_object") ? attachment.get("ar_object") : attachment);
        // an AR message's pictures and videos, each by its upload, as a message's own
        if (msg.has("ar_object") && msg.getAsJsonObject("ar_object").has("media")) for (JsonElement item : msg.getAsJsonObject("ar_object").getAsJsonArray("media")) {
            JsonObject media = item.getAsJsonObject();
            if (media.has("image_id")) media.add("image", media(media.get("image_id").getAsLong()));
            if (media.has("video_id")) media.add("video", media(media.get("video_id").getAsLong()));
        }
        if (msg.has("location")) msg.add("location", msg.get("location"));
        messages.put(msg.get("id").getAsString(), msg);
        chats.get(chatId).add("last_message", msg);
        JsonObject frame = new JsonObject();
        frame.add("message", msg);
        for (long user : members.get(chatId)) if (user != me) sendToUser(user, frame);
        // an AR, geo-AR or video-AR message is a message story for the chat's other members
        if (msg.get("type").getAsString().matches("ar|geo_ar|video_ar")) {
            JsonObject story = new JsonObject();
            story.addProperty("type", "message");
            story.add("id", msg.get("id"));
            story.add("content_type", msg.get("type"));
            story.addProperty("owner_id", me);
            story.addProperty("created", now);
            story.addProperty("updated", now);
            stories.add(story);
            JsonObject changed = new JsonObject();
            changed.addProperty("type", "stories_updated");
            changed.addProperty("updated", now);
            for (long user : members.get(chatId)) if (user != me) sendToUser(user, changed);
        }
        return msg;
    }

    private JsonObject media(long uploadId) {
        JsonObject upload = uploads.get(uploadId);
        JsonObject media = new JsonObject();
        media.addProperty("id", uploadId);
        if (upload != null) {
            media.add("file_url", upload.get("url"));
            if (upload.has("duration")) media.add("duration", upload.get("duration"));
            if (upload.has("thumbnail")) media.add("thumbnail", upload.get("thumbnail"));
        }
        return media;
    }

    /** Marks messages (by chat) read, delivered or played by this user and tells their owners. */
    private MockResponse mark(long me, String status, JsonObject body) {
        Map<Long, JsonArray> byOwner = new LinkedHashMap<>();
        long now = now();
        for (Map.Entry<String, JsonElement> chat : body.entrySet()) {
            for (JsonElement id : chat.getValue().getAsJsonArray()) {
                JsonObject msg = messages.get(id.getAsString());
                if (msg == null || msg.get("owner_id").getAsLong() == me) continue;
                msg.getAsJsonObject(status + "_ids").addProperty(String.valueOf(me), now);
                msg.addProperty("updated", now);
                byOwner.computeIfAbsent(msg.get("owner_id").getAsLong(), k -> new JsonArray()).add(id.getAsString());
            }
        }
        for (Map.Entry<Long, JsonArray> e : byOwner.entrySet()) {
            JsonObject notification = new JsonObject();
            notification.addProperty("type", status);
            notification.add("messages", e.getValue());
            JsonObject ids = new JsonObject();
            ids.addProperty(String.valueOf(me), now);
            notification.add(status + "_ids", ids);
            JsonObject frame = new JsonObject();
            frame.add("notification", notification);
            sendToUser(e.getKey(), frame);
        }
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse wall(long me, String method, String path, String body) {
        Matcher m;
        if (path.equals("/api/2.0/users/self/wall/") && method.equals("POST")) {
            JsonObject sent = obj(body);
            JsonObject attachment = sent.has("attachment") && sent.get("attachment").isJsonObject() ? sent.getAsJsonObject("attachment") : new JsonObject();
            JsonObject post = new JsonObject();
            post.addProperty("id", ++nextId);
            post.add("type", sent.get("type"));
            post.addProperty("owner_id", me);
            post.add("owner", users.get(me));
            post.addProperty("created", String.valueOf(now()));
            if (attachment.has("image_id")) post.add("image", media(attachment.get("image_id").getAsLong()));
            // its preview picture (the grids show it), as stickers have theirs: here the image itself
            if (post.has("image") && post.getAsJsonObject("image").has("file_url")) post.getAsJsonObject("image").add("preview", post.getAsJsonObject("image").get("file_url"));
            if (attachment.has("video_id")) post.add("video", media(attachment.get("video_id").getAsLong()));
            if (post.get("type").getAsString().equals("ar")) post.add("ar_object", attachment);
            wallPosts.put(post.get("id").getAsLong(), post);
            // the owner's new post is a profile story for everyone else, who are told stories changed
            JsonObject story = new JsonObject();
            story.addProperty("type", "profile");
            story.addProperty("id", post.get("id").getAsString());
            story.add("content_type", post.get("type"));
            story.addProperty("owner_id", me);
            story.addProperty("created", now());
            story.addProperty("updated", now());
            stories.add(story);
            JsonObject frame = new JsonObject();
            frame.addProperty("type", "stories_updated");
            frame.addProperty("updated", now());
            for (long user : users.keySet()) if (user != me) sendToUser(user, frame);
            return json(201, wallItem(post, me));
        }
        if ((m = match("/api/2.0/users/(self|\\d+)/wall/", path)) != null) {
            long owner = m.group(1).equals("self") ? me : Long.parseLong(m.group(1));
            if (!users.containsKey(owner)) return error(404, "Not found.", null, null);
            if (!mayViewWall(owner, me)) return error(403, "The wall is not open to you.", "error", "PermissionDenied");
            JsonArray items = new JsonArray();
            List<JsonObject> list = new ArrayList<>(wallPosts.values());
            Collections.reverse(list);
            for (JsonObject p : list) if (p.get("owner_id").getAsLong() == owner) items.add(wallItem(p, me));
            JsonObject r = new JsonObject();
            r.add("wall_items", items);
            return json(200, r);
        }
        if ((m = match("/api/2.0/wall/(\\d+)/(.*)", path)) == null || !wallPosts.containsKey(id(m))) return error(404, "Not found.", null, null);
        long postId = id(m);
        JsonObject post = wallPosts.get(postId);
        String rest = m.group(2);
        if (rest.isEmpty()) {
            if (!method.equals("DELETE")) return json(200, wallItem(post, me));
            if (post.get("owner_id").getAsLong() != me) return error(403, "Not your post.", "error", "PermissionDenied");
            wallPosts.remove(postId);
            for (int i = stories.size() - 1; i >= 0; i--) if (stories.get(i).getAsJsonObject().get("id").getAsString().equals(String.valueOf(postId))) stories.remove(i);
            return new MockResponse().setResponseCode(204);
        }
        JsonArray list = comments.computeIfAbsent(postId, k -> new JsonArray());
        List<Long> liked = likes.computeIfAbsent(postId, k -> new ArrayList<>());
        if (rest.equals("comments/")) {
            if (method.equals("POST")) {
                JsonObject c = obj(body);
                c.addProperty("id", ++nextId);
                c.add("owner", users.get(me));
                c.addProperty("created", String.valueOf(now()));
                list.add(c);
                return json(201, c);
            }
            JsonObject r = new JsonObject();
            r.add("comments", list);
            return json(200, r);
        }
        if ((m = match("comments/(\\d+)/", rest)) != null) {
            for (int i = 0; i < list.size(); i++) {
                JsonObject c = list.get(i).getAsJsonObject();
                if (c.get("id").getAsLong() == id(m) && (c.getAsJsonObject("owner").get("id").getAsLong() == me || post.get("owner_id").getAsLong() == me)) {
                    list.remove(i);
                    return new MockResponse().setResponseCode(204);
                }
            }
            return error(404, "Not found.", null, null);
        }
        if (rest.equals("likes/")) {
            if (method.equals("POST") && !liked.contains(me)) liked.add(me);
            if (method.equals("DELETE")) liked.remove(me);
            if (method.equals("GET")) {
                JsonObject r = new JsonObject();
                r.add("likes", usersOf(liked));
                r.addProperty("count", liked.size());
                return json(200, r);
            }
            return new MockResponse().setResponseCode(method.equals("POST") ? 201 : 204);
        }
        return error(404, "Not found.", null, null);
    }

    /** A post as the viewer sees it: its likes (count, whether the viewer likes it) and comment count. */
    private JsonObject wallItem(JsonObject post, long me) {
        JsonObject p = post.deepCopy();
        long id = post.get("id").getAsLong();
        JsonObject l = new JsonObject();
        l.addProperty("count", likes.getOrDefault(id, Collections.emptyList()).size());
        l.addProperty("user_likes", likes.getOrDefault(id, Collections.emptyList()).contains(me));
        p.add("likes", l);
        JsonObject c = new JsonObject();
        c.addProperty("count", comments.containsKey(id) ? comments.get(id).size() : 0);
        p.add("comments", c);
        return p;
    }

    /** The owner's privacy mode: all, contacts (people sharing a chat), except or only the listed users. */
    private boolean mayViewWall(long owner, long me) {
        JsonObject u = privacies.getOrDefault(owner, new JsonObject());
        String mode = u.has("privacy_mode") ? u.get("privacy_mode").getAsString() : "all";
        boolean listed = u.has("privacy_mode_users") && containsLong(u.getAsJsonArray("privacy_mode_users"), me);
        switch (mode) {
            case "contacts":
                for (List<Long> who : members.values()) if (who.contains(owner) && who.contains(me)) return true;
                return owner == me;
            case "except":
                return !listed;
            case "only":
                return listed || owner == me;
            default:
                return true;
        }
    }

    // ---- websockets ----

    private MockResponse socket(RecordedRequest request, String path) {
        long me = userIdOf(token(request));
        if (me < 0) return error(403, "Forbidden", null, "AuthenticationFailed");
        Matcher m = match("/ws/1.0/(chat|call_chat)/(\\d+)/", path);
        long chatId = m == null ? -1 : Long.parseLong(m.group(2));
        if (m == null && !path.equals("/ws/1.0/user/")) return error(404, "Not found.", null, null);
        if (m != null && (!members.containsKey(chatId) || !members.get(chatId).contains(me))) return error(403, "Forbidden", null, null);
        boolean call = m != null && m.group(1).equals("call_chat");
        Client client = new Client(me, chatId);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                client.socket = webSocket;
                if (call) {
                    callSockets.add(client);
                } else if (client.chatId < 0) {
                    userSockets.add(client);
                    JsonObject info = new JsonObject();
                    info.addProperty("type", "info");
                    info.addProperty("current_timestamp", now());
                    webSocket.send(info.toString());
                } else {
                    chatSockets.add(client);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (StubServer.this) {
                    if (call) callReceived(client, text);
                    else received(client, text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                userSockets.remove(client);
                chatSockets.remove(client);
                if (call) callLeft(client);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                userSockets.remove(client);
                chatSockets.remove(client);
                if (call) callLeft(client);
            }
        });
    }

    /** The bytes of an uploaded file, at the URL its upload returned. */
    private MockResponse media(String path) {
        Matcher s = match("/media/sticker_(files|previews)/(\\d+)", path);
        JsonObject sticker = s == null ? null : sticker(Long.parseLong(s.group(2)));
        if (sticker != null) {
            long id = sticker.get("id").getAsLong();
            byte[] bytes = s.group(1).equals("previews") ? frame(id, 256) : stickerZip(id, sticker.get("name").getAsString());
            return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(bytes));
        }
        Matcher p = match("/media/sticker_pack_previews/(\\d+)", path);
        if (p != null && stickerPacks.containsKey(Long.parseLong(p.group(1)))) {
            return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(frame(Long.parseLong(p.group(1)), 256)));
        }
        Matcher m = match("/media/\\w+/(\\d+)", path);
        byte[] bytes = m == null ? null : files.get(id(m));
        if (bytes == null) return error(404, "Not found.", null, null);
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(bytes));
    }

    private void received(Client from, String text) {
        if (from.chatId < 0) {
            if (text.startsWith("{")) {
                JsonObject request = obj(text);
                if ("get_online_users".equals(request.has("cmd") ? request.get("cmd").getAsString() : null)) {
                    JsonArray list = new JsonArray();
                    for (JsonElement id : request.getAsJsonArray("users")) {
                        JsonObject u = users.get(id.getAsLong());
                        if (u != null) list.add(withOnline(u));
                    }
                    JsonObject r = new JsonObject();
                    r.addProperty("type", "online");
                    r.add("users", list);
                    from.socket.send(r.toString());
                }
            }
            return;
        }
        if (text.equals("--online--") || text.equals("--offline--")) {
            JsonArray online = new JsonArray();
            for (Client c : chatSockets) if (c.chatId == from.chatId && !containsLong(online, c.userId)) online.add(c.userId);
            JsonObject r = new JsonObject();
            r.addProperty("type", "online");
            r.add("users", online);
            for (Client c : chatSockets) if (c.chatId == from.chatId) c.socket.send(r.toString());
            return;
        }
        // live typing: the text as typed, raw or as {"msg": text}
        String typed = text;
        if (text.startsWith("{")) {
            try {
                JsonObject o = obj(text);
                if (o.has("msg")) typed = o.get("msg").getAsString();
            } catch (RuntimeException ignored) {
                // not JSON: relayed as it is
            }
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("msg", typed);
        msg.addProperty("user_id", from.userId);
        JsonObject frame = new JsonObject();
        frame.add("msg", msg);
        for (Client c : chatSockets) if (c.chatId == from.chatId && c.userId != from.userId) c.socket.send(frame.toString());
    }

    /**
     * A call room: the caller's "join" rings the other members over their user sockets (or is
     * refused when one blacklisted the caller, or nobody else is online); a member's "join" tells
     * the room it is online; "accept", "message", "standby" and "bye" go to the others with user_id.
     */
    private void callReceived(Client from, String text) {
        JsonObject msg = obj(text);
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        if (type.equals("join")) {
            if ("outgoing".equals(msg.has("direction") ? msg.get("direction").getAsString() : null)) {
                int reason = -1;
                boolean anyoneOnline = false;
                for (long user : members.get(from.chatId)) {
                    if (user == from.userId) continue;
                    if (blacklists.getOrDefault(user, Collections.emptyList()).contains(from.userId)) reason = 6;
                    for (Client c : userSockets) anyoneOnline |= c.userId == user;
                }
                if (reason < 0 && !anyoneOnline) reason = 10;
                if (reason >= 0) {
                    JsonObject error = new JsonObject();
                    error.addProperty("type", "error");
                    error.addProperty("reason", reason);
                    from.socket.send(error.toString());
                    return;
                }
                JsonObject ring = new JsonObject();
                ring.addProperty("type", "call");
                ring.addProperty("call_type", msg.has("conference_type") ? msg.get("conference_type").getAsString() : "audio");
                ring.addProperty("chat_id", from.chatId);
                ring.addProperty("user_id", from.userId);
                ring.addProperty("time", now());
                for (long user : members.get(from.chatId)) if (user != from.userId) sendToUser(user, ring);
            } else {
                JsonObject online = new JsonObject();
                online.addProperty("type", "user_online");
                online.addProperty("user_id", from.userId);
                toCallRoom(from, online);
            }
            return;
        }
        msg.addProperty("user_id", from.userId);
        toCallRoom(from, msg);
    }

    private void callLeft(Client client) {
        if (!callSockets.remove(client)) return;
        JsonObject offline = new JsonObject();
        offline.addProperty("type", "user_offline");
        offline.addProperty("user_id", client.userId);
        toCallRoom(client, offline);
    }

    private void toCallRoom(Client from, JsonObject frame) {
        for (Client c : callSockets) if (c.chatId == from.chatId && c.userId != from.userId) c.socket.send(frame.toString());
    }

    private void sendToUser(long userId, JsonObject frame) {
        for (Client c : userSockets) if (c.userId == userId && c.socket != null) c.socket.send(frame.toString());
    }

    // ---- model ----

    private JsonObject newUser(String phone, String fullName) {
        long id = ++nextId;
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("full_name", fullName);
        u.addProperty("username", "user" + id);
        u.addProperty("phone", phone);
        u.addProperty("bot", false);
        u.addProperty("creation_time", String.valueOf(now()));
        users.put(id, u);
        userChanged.put(id, System.currentTimeMillis() / 1000.0);
        return u;
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) {
            if (u.has("phone") && !u.get("phone").isJsonNull() && u.get("phone").getAsString().equals(phone)) return u;
        }
        return null;
    }

    private JsonObject withOnline(JsonObject user) {
        JsonObject u = user.deepCopy();
        boolean online = false;
        for (Client c : userSockets) online |= c.userId == user.get("id").getAsLong();
        u.addProperty("online", online);
        u.addProperty("last_online", now());
        return u;
    }

    private String newToken(long userId) {
        String token = new java.math.BigInteger(160, random).toString(16);
        tokens.put(token, userId);
        return token;
    }

    private JsonObject session(long userId, boolean isNew) {
        JsonObject s = new JsonObject();
        s.addProperty("id", userId);
        s.addProperty("token", newToken(userId));
        s.addProperty("is_new", isNew);
        return s;
    }

    private long twosome(long me, long other) {
        if (!users.containsKey(other)) throw new IllegalArgumentException("No such user.");
        for (Map.Entry<Long, JsonObject> e : chats.entrySet()) {
            List<Long> who = members.get(e.getKey());
            if (!e.getValue().get("is_group").getAsBoolean() && who.size() == 2 && who.contains(me) && who.contains(other)) return e.getKey();
        }
        return newChat(me, null, false, new ArrayList<>(java.util.Arrays.asList(me, other)));
    }

    private long groupChat(long me, RecordedRequest request, String body) {
        Map<String, String> parts = multipart(request, body);
        List<Long> who = new ArrayList<>();
        who.add(me);
        Matcher users = Pattern.compile("name=\"users\"[^\\n]*\\r?\\n(?:[^\\n]*\\r?\\n)*?\\r?\\n(\\d+)").matcher(body);
        while (users.find()) if (!who.contains(Long.parseLong(users.group(1)))) who.add(Long.parseLong(users.group(1)));
        return newChat(me, parts.get("name"), true, who);
    }

    private long newChat(long me, String name, boolean group, List<Long> who) {
        long id = ++nextId;
        JsonObject chat = new JsonObject();
        chat.addProperty("id", id);
        chat.addProperty("name", name);
        chat.addProperty("is_group", group);
        chat.addProperty("type", group ? "group" : "twosome");
        chat.addProperty("creation_time", String.valueOf(now()));
        chat.addProperty("admin", group ? me : null);
        chats.put(id, chat);
        members.put(id, who);
        return id;
    }

    private JsonObject chatJson(long chatId, long me) {
        JsonObject chat = chats.get(chatId).deepCopy();
        chat.add("users", usersOf(members.get(chatId)));
        if (!chat.has("last_message")) chat.add("last_message", JsonNull.INSTANCE);
        return chat;
    }

    private JsonArray usersOf(List<Long> ids) {
        JsonArray a = new JsonArray();
        for (long id : ids) if (users.containsKey(id)) a.add(users.get(id));
        return a;
    }

    /**
     * A small copy of an uploaded picture (by its URL), or a placeholder frame when its bytes are no
     * picture; stored as a file, whose URL is returned. A URL from elsewhere is its own thumbnail.
     */
    private String thumbnail(String url) {
        Matcher m = match(".*/media/\\w+/(\\d+)", url);
        if (m == null || !files.containsKey(id(m))) return url;
        byte[] bytes;
        try {
            java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(files.get(id(m))));
            if (picture == null) {
                bytes = frame(id(m), 160);
            } else {
                int w = Math.max(1, picture.getWidth() * 160 / Math.max(picture.getWidth(), picture.getHeight()));
                int h = Math.max(1, picture.getHeight() * 160 / Math.max(picture.getWidth(), picture.getHeight()));
                java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) small.setRGB(x, y, picture.getRGB(x * picture.getWidth() / w, y * picture.getHeight() / h));
                bytes = png(small);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(++nextId, bytes);
        return "http://127.0.0.1:" + web.getPort() + "/media/thumbnails/" + nextId;
    }

    /** A placeholder picture of the given side: one solid disc, its colour taken from the id. */
    private static byte[] frame(long id, int side) {
        return png(disc(id, side, side / 2));
    }

    private static java.awt.image.BufferedImage disc(long id, int side, int radius) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(side, side, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        int colour = java.awt.Color.HSBtoRGB((id * 0.618034f) % 1f, 0.7f, 0.9f);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int dx = x - side / 2, dy = y - side / 2;
                if (dx * dx + dy * dy <= radius * radius) image.setRGB(x, y, colour);
            }
        }
        return image;
    }

    private static byte[] png(java.awt.image.BufferedImage image) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A sticker's frames as the app unpacks them: {name}/{name}_{n}.png, its disc growing frame by frame. */
    private static byte[] stickerZip(long id, String stickerName) {
        String name = stickerName.startsWith(com.cysavik.database2.Sticker.NAME_PREFIX) ? stickerName.substring(com.cysavik.database2.Sticker.NAME_PREFIX.length()) : stickerName;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (int i = 0; i < 3; i++) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name + "/" + name + "_" + i + ".png"));
                zip.write(png(disc(id, 256, 96 + 16 * i)));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private JsonObject sticker(long id) {
        for (JsonArray list : packStickers.values()) {
            for (JsonElement s : list) if (s.getAsJsonObject().get("id").getAsLong() == id) return s.getAsJsonObject();
        }
        return null;
    }

    // ---- plumbing ----

    /** How far from the asked point /pins/near/ looks: the city around it. */
    static final double PINS_NEAR_KM = 20;

    private static boolean between(double v, String a, String b) {
        double x = Double.parseDouble(a), y = Double.parseDouble(b);
        return v >= Math.min(x, y) && v <= Math.max(x, y);
    }

    private static double kmBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String token(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Token ") ? header.substring(6) : "";
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static long id(Matcher m) {
        return Long.parseLong(m.group(1));
    }

    private static boolean containsLong(JsonArray a, long v) {
        for (JsonElement e : a) if (e.getAsLong() == v) return true;
        return false;
    }

    private static JsonObject obj(String body) {
        JsonElement e = JsonParser.parseString(body.isEmpty() ? "{}" : body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Straight lines longer than this have no road here: ZERO_RESULTS, as Google answers across an ocean. */
    static final double LONGEST_ROUTE_METRES = 3_000_000;

    /**
     * Google's Directions answer for origin and destination ("lat,lng"): one leg of one step along
     * the straight line, its duration reckoned at 50 km/h (driving, Google's default mode).
     */
    private static MockResponse directions(Map<String, String> query) {
        String[] from = query.get("origin").split(","), to = query.get("destination").split(",");
        com.google.maps.model.LatLng a = new com.google.maps.model.LatLng(Double.parseDouble(from[0]), Double.parseDouble(from[1]));
        com.google.maps.model.LatLng b = new com.google.maps.model.LatLng(Double.parseDouble(to[0]), Double.parseDouble(to[1]));
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(b.lng - a.lng) / 2), 2);
        long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        JsonObject r = new JsonObject();
        JsonArray waypoints = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject waypoint = new JsonObject();
            waypoint.addProperty("geocoder_status", "OK");
            waypoints.add(waypoint);
        }
        r.add("geocoded_waypoints", waypoints);
        JsonArray routes = new JsonArray();
        if (metres <= LONGEST_ROUTE_METRES) {
            long minutes = Math.max(1, Math.round(metres / (50000 / 60.0)));
            JsonObject distance = new JsonObject(), duration = new JsonObject(), line = new JsonObject();
            distance.addProperty("value", metres);
            distance.addProperty("text", String.format(java.util.Locale.US, "%.1f km", metres / 1000.0));
            duration.addProperty("value", minutes * 60);
            duration.addProperty("text", minutes + (minutes == 1 ? " min" : " mins"));
            line.addProperty("points", com.google.maps.internal.PolylineEncoding.encode(new com.google.maps.model.LatLng[]{a, b}));
            JsonObject step = new JsonObject(), leg = new JsonObject(), route = new JsonObject();
            for (JsonObject o : new JsonObject[]{step, leg}) {
                o.add("distance", distance);
                o.add("duration", duration);
                o.add("start_location", locationJson(a));
                o.add("end_location", locationJson(b));
            }
            step.add("polyline", line);
            step.addProperty("travel_mode", "DRIVING");
            JsonArray steps = new JsonArray(), legs = new JsonArray();
            steps.add(step);
            leg.add("steps", steps);
            legs.add(leg);
            route.add("legs", legs);
            route.add("overview_polyline", line);
            routes.add(route);
        }
        r.add("routes", routes);
        r.addProperty("status", routes.size() > 0 ? "OK" : "ZERO_RESULTS");
        return json(200, r);
    }

    private static JsonObject locationJson(com.google.maps.model.LatLng point) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", point.lat);
        o.addProperty("lng", point.lng);
        return o;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        if (body == null || body.isEmpty() || body.startsWith("{") || body.startsWith("\"")) return map;
        try {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** The text parts of a multipart body (file parts are kept as "present"). */
    private static Map<String, String> multipart(RecordedRequest request, String body) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]+)\"(; filename=\"[^\"]*\")?[^\\n]*\\r?\\n(?:[^\\n]*\\r?\\n)*?\\r?\\n([^\\r\\n]*)").matcher(body);
        while (m.find()) map.put(m.group(1), m.group(2) != null ? "present" : m.group(3));
        return map;
    }

    /** The content of the file part (one with a filename) of a multipart body whose name matches; empty if none. */
    private static byte[] filePart(RecordedRequest request, byte[] raw, String names) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(request.getHeader("Content-Type")));
        // one char per byte, so positions in the text are positions in the bytes
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        Matcher part = Pattern.compile("name=\"(" + names + ")\"; filename=\"").matcher(text);
        int name = part.find() ? part.start() : -1;
        if (!boundary.find() || name < 0) return new byte[0];
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--" + boundary.group(1), start);
        return java.util.Arrays.copyOfRange(raw, start, end);
    }

    private static JsonObject page(JsonArray results) {
        JsonObject p = new JsonObject();
        p.addProperty("count", results.size());
        p.add("next", JsonNull.INSTANCE);
        p.add("results", results);
        return p;
    }

    private static JsonObject errorBody(String detail, String type, String code) {
        JsonObject e = new JsonObject();
        e.addProperty("detail", detail);
        if (type != null) e.addProperty("type", type);
        if (code != null) e.addProperty("code", code);
        return e;
    }

    private static MockResponse error(int status, String detail, String type, String code) {
        return json(status, errorBody(detail, type, code));
    }

    private static MockResponse json(int status, JsonElement body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(new Buffer().writeString(body.toString(), StandardCharsets.UTF_8));
    }

    /** Runs the server until the process is stopped: java stubserver.StubServer */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        System.out.println(server.start());
        Thread.currentThread().join();
    }
}
