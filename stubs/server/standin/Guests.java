/*
 * Stand-in for the app's own guests server (the guests_server setting): the trap link that records
 * who came, registration, the guests list, and face search, which compares the colour of the
 * uploaded face with the faces in stubs/server/data.json and allows a number of searches a day.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class Guests {

    private final Vk vk;
    private final Instagram instagram;
    private final int dailyLimit;
    private final double matchDistance;
    /** Visits in the order they came: {owner, guest, time}. */
    private final List<JSONObject> visits = new ArrayList<>();
    private final Set<Integer> registered = ConcurrentHashMap.newKeySet();
    /** Searches made, by user and day. */
    private final Map<String, Integer> searches = new ConcurrentHashMap<>();

    Guests(JSONObject guests, Vk vk, Instagram instagram) throws Exception {
        this.vk = vk;
        this.instagram = instagram;
        dailyLimit = guests.getInt("face_search_daily_limit");
        matchDistance = guests.getDouble("face_match_distance");
        JSONArray list = guests.getJSONArray("visits");
        for (int i = 0; i < list.length(); i++) {
            visits.add(list.getJSONObject(i));
        }
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = StandIns.readAll(exchange.getRequestBody());
        if (path.startsWith("/trap/")) {
            trap(exchange, path.substring(6), StandIns.params(exchange, body).get("access_token"));
            return;
        }
        Map<String, String> params = path.equals("/findface") ? multipart(exchange, body) : StandIns.params(exchange, body);
        Integer user = vk.userByToken(params.get("token"));
        if (user == null || !String.valueOf(user).equals(params.get("vk_id"))) {
            StandIns.send(exchange, 403, "application/json", new JSONObject().put("error", "invalid token").toString());
            return;
        }
        switch (path) {
            case "/register":
                registered.add(user);
                StandIns.send(exchange, 200, "application/json", new JSONObject().put("status", "ok").toString());
                break;
            case "/guests":
                JSONArray guests = new JSONArray();
                synchronized (visits) {
                    for (JSONObject visit : visits) {
                        if (registered.contains(user) && visit.getInt("owner") == user) {
                            guests.put(visit.getInt("guest") + "&" + visit.getLong("time"));
                        }
                    }
                }
                StandIns.send(exchange, 200, "application/json", new JSONObject().put("guests", guests).toString());
                break;
            case "/findface":
                StandIns.send(exchange, 200, "application/json", findFace(user, params).toString());
                break;
            default:
                StandIns.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** A visitor opens the trap link while logged in to VK; the visit goes to the link's owner. */
    private void trap(HttpExchange exchange, String owner, String token) throws Exception {
        Integer guest = vk.userByToken(token);
        if (!owner.matches("\\d+") || vk.user(Integer.parseInt(owner)) == null) {
            StandIns.send(exchange, 404, "text/plain", "Страница не найдена");
        } else if (guest == null) {
            StandIns.send(exchange, 401, "text/plain", "Войдите ВКонтакте, чтобы открыть страницу");
        } else {
            synchronized (visits) {
                visits.add(new JSONObject().put("owner", Integer.parseInt(owner)).put("guest", guest)
                        .put("time", System.currentTimeMillis() / 1000));
            }
            StandIns.send(exchange, 200, "text/plain", "Спасибо!");
        }
    }

    private JSONObject findFace(int user, Map<String, String> params) throws Exception {
        String key = user + "/" + LocalDate.now();
        int made = searches.merge(key, 1, Integer::sum);
        if (made > dailyLimit) {
            return new JSONObject().put("error", "daily limit of " + dailyLimit + " searches passed");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(params.getOrDefault("photo", "").getBytes(StandardCharsets.ISO_8859_1)));
        int[] face = image == null ? new int[] {0, 0, 0} : averageSkin(image);
        boolean instagramMode = "instagram".equals(params.get("mode"));
        // Nearest first, those too far away left out.
        TreeMap<Double, List<Long>> found = new TreeMap<>();
        for (JSONObject person : instagramMode ? instagram.accounts() : vk.users()) {
            if (person.has("face")) {
                int rgb = Integer.parseInt(person.getString("face").substring(1), 16);
                double distance = Math.sqrt(Math.pow(face[0] - (rgb >> 16), 2) + Math.pow(face[1] - (rgb >> 8 & 0xff), 2)
                        + Math.pow(face[2] - (rgb & 0xff), 2));
                if (distance <= matchDistance) {
                    found.computeIfAbsent(distance, d -> new ArrayList<>()).add(person.getLong(instagramMode ? "pk" : "id"));
                }
            }
        }
        List<Long> ids = new ArrayList<>();
        for (List<Long> same : found.values()) {
            ids.addAll(same);
        }
        if (instagramMode) {
            return new JSONObject().put("response", new JSONArray(ids));
        }
        StringBuilder text = new StringBuilder();
        for (Long id : ids) {
            text.append(text.length() == 0 ? "" : " ").append(id);
        }
        return new JSONObject().put("ids", "[[" + text + "]]");
    }

    /** Mean colour of the skin-coloured pixels, or of all pixels where there are none. */
    private static int[] averageSkin(BufferedImage image) {
        long[] skin = new long[4];
        long[] all = new long[4];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                boolean isSkin = r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
                for (long[] sum : isSkin ? new long[][] {skin, all} : new long[][] {all}) {
                    sum[0] += r;
                    sum[1] += g;
                    sum[2] += b;
                    sum[3]++;
                }
            }
        }
        long[] sum = skin[3] > 0 ? skin : all;
        return new int[] {(int) (sum[0] / sum[3]), (int) (sum[1] / sum[3]), (int) (sum[2] / sum[3])};
    }

    /** Fields of a multipart/form-data body; a file's bytes are kept as ISO-8859-1 text. */
    private static Map<String, String> multipart(HttpExchange exchange, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return fields;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            fields.put(name, name.equals("photo") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
