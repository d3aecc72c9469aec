package ru.renlavex.guestforvk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.restutils.ServiceManager;
import ru.renlavex.guestforvk.view.activity.MainActivity;

/**
 * Запросы к серверу гостей (адрес - строка guests_server). Запрос идёт в отдельном потоке, ответ
 * приходит в главный поток. Ошибка сети или HTTP вызывает failure().
 */
public class RestService {

    private static final String BOUNDARY = "----guestforvk-boundary";
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnServerListener {
        void success(JSONObject object);
        void failure();
    }

    public interface OnServerListener2 {
        void success(String text);
        void failure();
    }

    /** Гости из ловушки текущего пользователя: {"guests":["id&unixtime", ...]}. */
    public static void postGetGuests(OnServerListener listener) {
        post("/guests", "application/x-www-form-urlencoded", userForm().getBytes(), json(listener));
    }

    /** Регистрация текущего пользователя; regId - ключ GCM или пустая строка. */
    public static void register(String regId, OnServerListener listener) {
        post("/register", "application/x-www-form-urlencoded",
                (userForm() + "&reg_id=" + encode(regId)).getBytes(), json(listener));
    }

    /** Поиск по фото лица (JPEG): ВКонтакте или Instagram, как выбрано в MainActivity. */
    public static void findFace(OnServerListener2 listener, File image) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Context context = ServiceManager.context;
            writeField(body, "vk_id", AppPreferences.getVkId(context));
            writeField(body, "token", AppPreferences.getVkToken(context));
            writeField(body, "mode", MainActivity.isInstagramSearch ? "instagram" : "vk");
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
                    + image.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            body.write(readAll(new FileInputStream(image)));
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            post("/findface", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray(), listener);
        } catch (IOException e) {
            L.e("findFace " + e);
            listener.failure();
        }
    }

    /** Ссылка-ловушка текущего пользователя. */
    public static String getTrapLink(Context context) {
        return context.getString(R.string.guests_server) + "/trap/" + AppPreferences.getVkId(context);
    }

    private static String userForm() {
        Context context = ServiceManager.context;
        return "vk_id=" + encode(AppPreferences.getVkId(context)) + "&token=" + encode(AppPreferences.getVkToken(context));
    }

    private static void writeField(ByteArrayOutputStream body, String name, String value) throws IOException {
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    private static OnServerListener2 json(final OnServerListener listener) {
        return new OnServerListener2() {
            @Override
            public void success(String text) {
                try {
                    listener.success(new JSONObject(text));
                } catch (JSONException e) {
                    L.e("not json: " + text);
                    listener.failure();
                }
            }

            @Override
            public void failure() {
                listener.failure();
            }
        };
    }

    private static void post(final String path, final String contentType, final byte[] body, final OnServerListener2 listener) {
        final String url = ServiceManager.context.getString(R.string.guests_server) + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(60000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    if (connection.getResponseCode() / 100 == 2) {
                        text = new String(readAll(connection.getInputStream()), "UTF-8");
                    } else {
                        L.e(url + " HTTP " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    L.e(url + " " + e);
                }
                final String result = text;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.failure();
                        } else {
                            listener.success(result);
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
