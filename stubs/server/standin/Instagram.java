/*
 * Stand-in for Instagram's private API (https://i.instagram.com/api/v1/): the login that
 * instagram4j performs, with the password sent encrypted and checked here, and the user and feed
 * lookups the app makes, answered from the "instagram" part of stubs/server/data.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers Instagram API calls from the accounts in the data's "instagram" section, kept by pk in
 * file order. handle routes each request by path: profile pictures, the sync call that hands out
 * this instance's freshly generated RSA public key in response headers, the login, and user and
 * feed lookups. The login can only read a password encrypted with the key from that sync call,
 * because the private key lives only in this object.
 */
class Instagram {

    private static final int KEY_ID = 41;
    private static final Pattern USERNAME_INFO = Pattern.compile("/api/v1/users/([^/]+)/usernameinfo/");
    private static final Pattern USER_INFO = Pattern.compile("/api/v1/users/(\\d+)/info/");
    private static final Pattern USER_FEED = Pattern.compile("/api/v1/feed/user/(\\d+)/");

    private final Map<Long, JSONObject> accounts = new LinkedHashMap<>();
    private final KeyPair passwordKey;

    Instagram(JSONObject instagram) throws Exception {
        JSONArray list = instagram.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getLong("pk"), list.getJSONObject(i));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        passwordKey = generator.generateKeyPair();
    }

    Iterable<JSONObject> accounts() {
        return accounts.values();
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = StandIns.readAll(exchange.getRequestBody());
        Matcher matcher;
        if (path.startsWith("/pics/") && path.endsWith(".png")) {
            JSONObject account = byUsername(path.substring(6, path.length() - 4));
            StandIns.send(exchange, account == null ? 404 : 200, "image/png", StandIns.png(account == null ? null : account.getString("face")));
        } else if (path.equals("/api/v1/qe/sync/")) {
            String pem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(passwordKey.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----";
            exchange.getResponseHeaders().set("ig-set-password-encryption-key-id", String.valueOf(KEY_ID));
            exchange.getResponseHeaders().set("ig-set-password-encryption-pub-key",
                    Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.UTF_8)));
            ok(exchange, new JSONObject());
        } else if (path.equals("/api/v1/accounts/login/")) {
            login(exchange, StandIns.params(exchange, body).get("signed_body"));
        } else if ((matcher = USERNAME_INFO.matcher(path)).matches()) {
            JSONObject account = byUsername(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8));
            if (account == null) {
                fail(exchange, 404, "User not found");
            } else {
                ok(exchange, new JSONObject().put("user", user(account)));
            }
        } else if ((matcher = USER_INFO.matcher(path)).matches() && accounts.containsKey(Long.parseLong(matcher.group(1)))) {
            ok(exchange, new JSONObject().put("user", user(accounts.get(Long.parseLong(matcher.group(1))))));
        } else if ((matcher = USER_FEED.matcher(path)).matches() && accounts.containsKey(Long.parseLong(matcher.group(1)))) {
            ok(exchange, new JSONObject().put("items", feed(accounts.get(Long.parseLong(matcher.group(1)))))
                    .put("more_available", false).put("num_results", 0));
        } else {
            fail(exchange, 404, "Page not found");
        }
    }

    /** signed_body is "SIGNATURE.<json>"; the password comes as #PWD_INSTAGRAM:4:<time>:<base64>. */
    private void login(HttpExchange exchange, String signedBody) throws Exception {
        JSONObject payload = new JSONObject(signedBody.substring(signedBody.indexOf('.') + 1));
        JSONObject account = byUsername(payload.optString("username"));
        String[] parts = payload.optString("enc_password").split(":", 4);
        String password = null;
        if (parts.length == 4) {
            byte[] sealed = Base64.getDecoder().decode(parts[3]);
            // The sealed bytes are read as: bytes 2 to 13 are the GCM nonce, bytes 14 and 15 are
            // the little-endian length of the RSA block, then come the RSA block holding the AES
            // key, a 16-byte tag and the ciphertext; the time field is the associated data.
            int keyLength = ByteBuffer.wrap(sealed, 14, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, passwordKey.getPrivate());
            byte[] aesKey = rsa.doFinal(sealed, 16, keyLength);
            byte[] tag = Arrays.copyOfRange(sealed, 16 + keyLength, 32 + keyLength);
            byte[] encrypted = Arrays.copyOfRange(sealed, 32 + keyLength, sealed.length);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, sealed, 2, 12));
            aes.updateAAD(parts[2].getBytes(StandardCharsets.UTF_8));
            aes.update(encrypted);
            password = new String(aes.doFinal(tag), StandardCharsets.UTF_8);
        }
        if (account == null || !account.getString("password").equals(password)) {
            fail(exchange, 400, "The password you entered is incorrect. Please try again.");
            return;
        }
        ok(exchange, new JSONObject().put("logged_in_user", user(account)));
    }

    private JSONArray feed(JSONObject account) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray feed = account.getJSONArray("feed");
        for (int i = 0; i < feed.length(); i++) {
            JSONObject media = feed.getJSONObject(i);
            JSONArray comments = new JSONArray();
            for (int j = 0; j < media.getJSONArray("comments").length(); j++) {
                JSONObject comment = media.getJSONArray("comments").getJSONObject(j);
                comments.put(new JSONObject().put("pk", String.valueOf(comment.getLong("pk")))
                        .put("text", comment.getString("text")).put("created_at", comment.getLong("created_at"))
                        .put("user", user(accounts.get(comment.getLong("user")))));
            }
            items.put(new JSONObject().put("media_type", 1).put("pk", media.getLong("pk"))
                    .put("id", media.getLong("pk") + "_" + account.getLong("pk")).put("preview_comments", comments));
        }
        return items;
    }

    private JSONObject user(JSONObject account) throws Exception {
        return new JSONObject().put("pk", account.getLong("pk")).put("username", account.getString("username"))
                .put("full_name", account.getString("full_name"))
                .put("profile_pic_url", "https://" + StandIns.INSTAGRAM_HOST + "/pics/" + account.getString("username") + ".png");
    }

    JSONObject byUsername(String username) throws Exception {
        for (JSONObject account : accounts.values()) {
            if (account.getString("username").equals(username)) {
                return account;
            }
        }
        return null;
    }

    private static void ok(HttpExchange exchange, JSONObject answer) throws Exception {
        StandIns.send(exchange, 200, "application/json", answer.put("status", "ok").toString());
    }

    private static void fail(HttpExchange exchange, int code, String message) throws Exception {
        StandIns.send(exchange, code, "application/json",
                new JSONObject().put("status", "fail").put("message", message).toString());
    }
}
