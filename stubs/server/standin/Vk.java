/*
 * Stand-in for the VK API (https://api.vk.com/method/<name>): the methods the app calls, answered
 * from the "vk" part of stubs/server/data.json, errors in VK's own shape.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Vk {

    /** Profile fields that users.get and friends.get hand out when they are asked for. */
    private static final Set<String> PROFILE_FIELDS = new HashSet<>(Arrays.asList(
            "sex", "bdate", "city", "online", "relation", "can_write_private_message", "domain"));
    private static final Pattern VARIABLE = Pattern.compile("var (\\w+) = (-?\\d+);");
    private static final Pattern LIKES_CALL = Pattern.compile(
            "API\\.likes\\.getList\\(\\{\"owner_id\":owner_id,\"item_id\":(\\d+),\"type\":\"(\\w+)\"\\}\\)");

    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Every friendship, both ways, hidden ones too. */
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();

    Vk(JSONObject vk) throws Exception {
        JSONArray list = vk.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            users.put(user.getInt("id"), user);
            friends.put(user.getInt("id"), new TreeSet<Integer>());
            if (user.has("token")) {
                tokens.put(user.getString("token"), user.getInt("id"));
            }
        }
        JSONArray friendships = vk.getJSONArray("friendships");
        for (int i = 0; i < friendships.length(); i++) {
            int a = friendships.getJSONArray(i).getInt(0);
            int b = friendships.getJSONArray(i).getInt(1);
            friends.get(a).add(b);
            friends.get(b).add(a);
        }
    }

    Integer userByToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    JSONObject user(int id) {
        return users.get(id);
    }

    Iterable<JSONObject> users() {
        return users.values();
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/photos/") && path.endsWith(".png")) {
            JSONObject user = users.get(Integer.parseInt(path.substring(8, path.length() - 4)));
            if (user == null) {
                StandIns.send(exchange, 404, "text/plain", "no photo");
            } else {
                StandIns.send(exchange, 200, "image/png", StandIns.png(user.optString("face", null)));
            }
            return;
        }
        byte[] body = StandIns.readAll(exchange.getRequestBody());
        Map<String, String> params = StandIns.params(exchange, body);
        String method = path.startsWith("/method/") ? path.substring(8) : path;
        StandIns.send(exchange, 200, "application/json", call(method, params).toString());
    }

    /** One API call: {"response": ...} or {"error": ...}. */
    JSONObject call(String method, Map<String, String> params) throws Exception {
        try {
            return new JSONObject().put("response", respond(method, params));
        } catch (ApiError e) {
            JSONArray requestParams = new JSONArray()
                    .put(new JSONObject().put("key", "oauth").put("value", "1"))
                    .put(new JSONObject().put("key", "method").put("value", method));
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!param.getKey().equals("access_token")) {
                    requestParams.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
                }
            }
            return new JSONObject().put("error", new JSONObject().put("error_code", e.code)
                    .put("error_msg", e.getMessage()).put("request_params", requestParams));
        }
    }

    private Object respond(String method, Map<String, String> params) throws Exception {
        String token = params.get("access_token");
        Integer me = userByToken(token);
        if (token != null && me == null) {
            throw new ApiError(5, "User authorization failed: invalid access_token.");
        }
        switch (method) {
            case "users.get":
                JSONArray found = new JSONArray();
                List<Integer> ids = idList(params.get("user_ids"));
                if (ids.isEmpty()) {
                    ids.add(needUser(me));
                }
                for (int id : ids) {
                    if (users.containsKey(id)) {
                        found.put(profile(id, params.get("fields")));
                    }
                }
                return found;
            case "friends.get": {
                int owner = owner(params, me);
                List<Integer> visible = visibleFriends(owner);
                int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
                int count = Integer.parseInt(params.getOrDefault("count", "5000"));
                String fields = params.get("fields");
                JSONArray items = new JSONArray();
                for (int i = offset; i < Math.min(visible.size(), offset + count); i++) {
                    items.put(fields == null || fields.trim().isEmpty() ? (Object) visible.get(i) : profile(visible.get(i), fields));
                }
                return new JSONObject().put("count", visible.size()).put("items", items);
            }
            // fave.getUsers ignores any paging or fields argument and gives only id and names for
            // each bookmark, since profile is called with an empty field list.
            case "fave.getUsers": {
                JSONArray items = new JSONArray();
                for (int id : ints(users.get(needUser(me)), "bookmarks")) {
                    items.put(profile(id, ""));
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            case "users.getSubscriptions": {
                int owner = owner(params, me);
                List<Integer> subscriptions = ints(users.get(owner), "subscriptions");
                // users.getSubscriptions always gives an empty groups part here, with count 0,
                // whereas VK lists the communities the user follows; only the user list is taken
                // from the data.
                return new JSONObject()
                        .put("users", new JSONObject().put("count", subscriptions.size()).put("items", new JSONArray(subscriptions)))
                        .put("groups", new JSONObject().put("count", 0).put("items", new JSONArray()));
            }
            // users.getFollowers ignores offset, count and fields and hands out every listed
            // follower id at once.
            case "users.getFollowers": {
                int owner = owner(params, me);
                List<Integer> followers = ints(users.get(owner), "followers");
                return new JSONObject().put("count", followers.size()).put("items", new JSONArray(followers));
            }
            // wall.get reads no offset, count or filter here and returns every post of the owner,
            // with count equal to the number returned, whereas VK pages the wall (20 posts by
            // default) and its count is the wall's total.
            case "wall.get": {
                int owner = readable(userId(params.get("owner_id")), me);
                JSONArray items = new JSONArray();
                for (JSONObject post : items(owner, "posts")) {
                    items.put(new JSONObject().put("id", post.getInt("id")).put("owner_id", owner).put("from_id", owner)
                            .put("likes", new JSONObject().put("count", post.getJSONArray("likes").length())));
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            case "stats.trackVisitor":
                needUser(me);
                return 1;
            case "execute":
                needUser(me);
                return execute(params.getOrDefault("code", ""), me);
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    /**
     * The three VKScript programs the app sends, read as VK would run them: all photos of a user,
     * likers of up to 25 objects, and the mutual friends of a user with each of his friends.
     */
    private Object execute(String code, Integer me) throws Exception {
        // No VKScript is run: only assignments of the form "var name = number;" are collected and
        // the API call names are looked for in the text, so any script holding those pieces gets
        // the canned answer and any other gets error 12, where VK would run the program itself.
        Map<String, Integer> variables = new HashMap<>();
        Matcher variable = VARIABLE.matcher(code);
        while (variable.find()) {
            variables.put(variable.group(1), Integer.parseInt(variable.group(2)));
        }
        if (code.contains("API.photos.getAll") && variables.containsKey("userId")) {
            int owner = readable(userId(String.valueOf(variables.get("userId"))), me);
            JSONArray photos = new JSONArray();
            for (JSONObject photo : items(owner, "photos")) {
                photos.put(new JSONObject().put("id", photo.getInt("id")).put("owner_id", owner)
                        .put("likes", new JSONObject().put("count", photo.getJSONArray("likes").length())));
            }
            return new JSONObject().put("allPhotosCount", photos.length()).put("currentPhotosCount", photos.length())
                    .put("items", photos);
        }
        if (variables.containsKey("owner_id")) {
            int owner = userId(String.valueOf(variables.get("owner_id")));
            JSONArray results = new JSONArray();
            Matcher call = LIKES_CALL.matcher(code);
            while (call.find()) {
                JSONObject item = null;
                for (JSONObject candidate : items(owner, call.group(2).equals("photo") ? "photos" : "posts")) {
                    if (candidate.getInt("id") == Integer.parseInt(call.group(1))) {
                        item = candidate;
                    }
                }
                // A call that fails inside execute gives false in its place.
                results.put(item == null ? (Object) false : new JSONObject()
                        .put("count", item.getJSONArray("likes").length()).put("items", item.getJSONArray("likes")));
            }
            return results;
        }
        if (code.contains("API.friends.getMutual") && variables.containsKey("userId")) {
            int source = userId(String.valueOf(variables.get("userId")));
            List<Integer> targets = visibleFriends(source);
            JSONArray results = new JSONArray();
            if (targets.isEmpty()) {
                JSONObject nulled = new JSONObject().put("id", source).put("common_friends", new JSONArray()).put("common_count", 0);
                return results.put(nulled).put(nulled);
            }
            for (int target : targets) {
                Set<Integer> common = new TreeSet<>(friends.get(source));
                common.retainAll(friends.get(target));
                results.put(new JSONObject().put("id", target).put("common_friends", new JSONArray(common))
                        .put("common_count", common.size()));
            }
            return results;
        }
        throw new ApiError(12, "Unable to compile code");
    }

    /** Friends as the user's own list shows them: those he hides are left out. */
    private List<Integer> visibleFriends(int id) throws Exception {
        List<Integer> visible = new ArrayList<>(friends.get(id));
        visible.removeAll(ints(users.get(id), "hidden"));
        return visible;
    }

    private JSONObject profile(int id, String fields) throws Exception {
        JSONObject user = users.get(id);
        JSONObject profile = new JSONObject().put("id", id)
                .put("first_name", user.getString("first_name")).put("last_name", user.getString("last_name"));
        for (String field : (fields == null ? "" : fields).split(",")) {
            field = field.trim();
            if (field.equals("photo_50")) {
                profile.put("photo_50", "https://" + StandIns.VK_HOST + "/photos/" + id + ".png");
            } else if (PROFILE_FIELDS.contains(field) && user.has(field)) {
                profile.put(field, user.get(field));
            }
        }
        return profile;
    }

    private int needUser(Integer me) throws ApiError {
        if (me == null) {
            throw new ApiError(5, "User authorization failed: no access_token passed.");
        }
        return me;
    }

    private int userId(String value) throws ApiError {
        try {
            int id = Integer.parseInt(value == null ? "" : value.trim());
            if (users.containsKey(id)) {
                return id;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(113, "Invalid user id");
    }

    /** The user_id asked about, or else the caller; a private profile is open to its owner alone. */
    private int owner(Map<String, String> params, Integer me) throws ApiError {
        return readable(params.containsKey("user_id") ? userId(params.get("user_id")) : needUser(me), me);
    }

    /** A private profile is open to its owner alone. */
    private int readable(int id, Integer me) throws ApiError {
        // VK also opens a closed profile to the owner's friends; here only the token's own user
        // gets past this check.
        if (users.get(id).optBoolean("private") && (me == null || me != id)) {
            throw new ApiError(30, "This profile is private");
        }
        return id;
    }

    private static List<Integer> idList(String value) {
        List<Integer> ids = new ArrayList<>();
        for (String part : (value == null ? "" : value).split(",")) {
            if (!part.trim().isEmpty()) {
                try {
                    ids.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ids;
    }

    private static List<Integer> ints(JSONObject user, String key) throws Exception {
        List<Integer> list = new ArrayList<>();
        JSONArray array = user.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    private List<JSONObject> items(int owner, String key) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = users.get(owner).optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
