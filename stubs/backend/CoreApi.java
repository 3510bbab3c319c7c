package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

/**
 * Part of the backend stand-in (not the real service): login, account, configuration, version,
 * app log and file upload paths. Users, configuration and files live in {@link BackendServer}.
 */
class CoreApi {
    private final BackendServer s;
    /** Entries sent to app-log/add, kept for inspection. */
    final List<JsonObject> logs = new ArrayList<>();

    CoreApi(BackendServer s) {
        this.s = s;
    }

    void register() {
        s.openRoute("/api/user/login", this::login);
        s.openRoute("/api/system/config/get-config", call -> {
            String value = s.config.get(String.valueOf(call.q("key")));
            if (value == null) {
                return ok(null);
            }
            JsonObject dict = new JsonObject();
            dict.addProperty("configValue", value);
            return ok(dict);
        });
        s.openRoute("/api/system/config/get-version", call -> {
            String version = s.config.get("latest_version");
            String path = "/apk/zxl-" + version + ".apk";
            s.files.putIfAbsent(path, ("placeholder apk " + version).getBytes(StandardCharsets.UTF_8));
            JsonObject data = new JsonObject();
            data.addProperty("latestVersion", version);
            data.addProperty("apkUrl", "https://oss.example" + path);
            data.addProperty("description", s.config.get("version_description"));
            return ok(data);
        });
        s.openRoute("/api/app-log/add", call -> {
            logs.add(call.body);
            return ok(null);
        });
        s.route("/api/user/userPermission", call -> ok(BackendServer.publicUser(call.user)));
        s.route("/api/user/updateHeadImg", call -> {
            byte[] image = decodeBase64(call.body, "imageFile");
            if (image == null) {
                return fail("01", "图片不能为空");
            }
            // Named as the app names avatars (ImageUtils.getHeadImgStr, the id in plain digits).
            String path = MessageFormat.format("/avatar-bucket/avatar-{0}.jpg", String.valueOf(call.user.get("id").getAsLong()));
            s.files.put(path, image);
            return ok("https://oss.example" + path);
        });
        s.route("/api/user/modify-pass", call -> {
            String oldPass = str(call.body, "oldPassWord");
            String newPass = str(call.body, "newPassWord");
            if (oldPass == null || !oldPass.equals(call.user.get("password").getAsString())) {
                return fail("01", "原密码错误");
            }
            if (newPass == null || newPass.isEmpty()) {
                return fail("01", "新密码不能为空");
            }
            call.user.addProperty("password", newPass);
            return ok(s.newToken(call.user));
        });
        s.route("/api/oss/uploadFile", call -> {
            Object[] part = BackendServer.firstPart(call);
            if (part == null) {
                return fail("01", "未收到文件");
            }
            return ok(s.keepFile((String) part[0], (byte[]) part[1]));
        });
        s.route("/api/oss/deleteFile", call -> {
            JsonElement list = call.body.get("imageUrlList");
            if (list != null && list.isJsonArray()) {
                for (JsonElement url : list.getAsJsonArray()) {
                    if (url.isJsonPrimitive()) {
                        String path = URI.create(url.getAsString()).getRawPath();
                        if (path != null) {
                            s.files.remove(path);
                        }
                    }
                }
            }
            return ok(null);
        });
        s.route("/api/task/upload-image-byte", call -> {
            byte[] image = decodeBase64(call.body, "imageFile");
            if (image == null) {
                return fail("01", "图片不能为空");
            }
            return ok(s.keepFile("image.jpg", image));
        });
    }

    private JsonObject login(BackendServer.Call call) {
        String name = str(call.body, "userName");
        String password = str(call.body, "password");
        JsonObject user = name == null ? null : s.userByName(name);
        if (user == null || !user.get("password").getAsString().equals(password)) {
            return fail("01", "用户名或密码错误");
        }
        s.newToken(user);
        JsonObject data = BackendServer.publicUser(user);
        if (!data.has("teamNum")) {
            data.addProperty("teamNum", s.subordinates(user.get("id").getAsLong()).size());
        }
        if (!data.has("saturation")) {
            data.addProperty("saturation", 0.0);
        }
        return ok(data);
    }

    /** Base64.DEFAULT text from the app: with line breaks. */
    private static byte[] decodeBase64(JsonObject body, String key) {
        String text = str(body, key);
        if (text == null || text.isEmpty()) {
            return null;
        }
        return Base64.getMimeDecoder().decode(text);
    }

    static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
