/*
 * Drives the "kuji/shop" bridge end to end through ShopLauncher.call, the same way the Dart side
 * would, against the server and key store that startHost installs. Each test gets a fresh
 * ShopActivity. Later launch() calls within a test start new activities that read the same stored
 * preferences, which is how session persistence is checked. Answers are the lists that call
 * builds: ["success", result], ["error", code, message] or ["notImplemented"].
 */
package kr.anilabs.kuji.shop;

import static kr.anilabs.kuji.shop.ShopLauncher.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Tests append a name to this prefix. A name of 64 1s succeeds, 64 2s, 3s or 4s fail, and 63
     * 1s fail as well.
     */
    private static final String BOARD = "/stations/gangnam-1/boards/ab12-cd/image/";

    private ShopActivity activity;

    @Before
    public void start() throws Exception {
        ShopLauncher.startHost();
        activity = launch();
    }

    private static ShopActivity launch() {
        return Robolectric.buildActivity(ShopActivity.class).setup().get();
    }

    private static Map<String, String> request(String path, String body) {
        var arguments = new HashMap<String, String>();
        arguments.put("path", path);
        arguments.put("body", body);
        arguments.put("type", "application/json");
        return arguments;
    }

    /**
     * Unwraps a success answer: it asserts that the first slot is "success" and parses the result,
     * which must be a JSON string.
     */
    private static JSONObject json(List<Object> answer) throws Exception {
        assertEquals("success", answer.get(0));
        return new JSONObject((String) answer.get(1));
    }

    @Test
    public void requestKeepsTheSessionAndSendsTheCsrfToken() throws Exception {
        // Both answers report a csrf value. Their equality shows that the value from the login
        // answer was still in use for the second request.
        String csrf = json(call(activity.bridge, "request", request("/member/login/", "{}"))).getString("csrf");
        var account = json(call(activity.bridge, "request", request("/member/account/orders/", "{\"id\":1}")));
        assertEquals("{\"id\":1}", account.getString("body"));
        assertEquals(csrf, account.getString("csrf"));
        // After login, the "session" entry in the "shop" preferences must hold a value that
        // contains a dot.
        assertTrue(activity.getSharedPreferences("shop", 0).getString("session", "").contains("."));
    }

    @Test
    public void requestFailuresReachTheCaller() throws Exception {
        // Failures arrive as ["error", code, message]. A missing login gives code login with
        // LoginRequiredException's text, while server refusals, unknown paths and a //-path naming
        // another host all share code request.
        assertEquals(List.of("error", "login", "로그인이 필요합니다."), call(activity.bridge, "request", request("/member/account/", null)));
        // With a body but no earlier login, the request fails on CSRF rather than on login.
        assertEquals(List.of("error", "request", "CSRF token missing or incorrect"), call(activity.bridge, "request", request("/member/account/", "{}")));
        assertEquals(List.of("error", "request", "No page at /nothing/"), call(activity.bridge, "request", request("/nothing/", null)));
        assertEquals(List.of("error", "request", "잘못된 상점 경로"), call(activity.bridge, "request", request("//other.example/", null)));
    }

    @Test
    public void imageIsScaledAndCached() throws Exception {
        // The result of a successful image call is a local file path.
        var answer = call(activity.bridge, "image", BOARD + "1".repeat(64));
        var file = new File((String) answer.get(1));
        // The cached file keeps the requested name and adds a .webp extension.
        assertEquals("1".repeat(64) + ".webp", file.getName());
        var bytes = Files.readAllBytes(file.toPath());
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The stored file decodes to 1000 by 750 pixels, so the image was scaled before it was
        // cached.
        assertEquals(1000, bitmap.getWidth());
        assertEquals(750, bitmap.getHeight());
        // The cache is overwritten with one byte and the image is requested again. The call must
        // return the same path and leave that byte in place, which shows that the second call
        // reads the cache instead of fetching.
        Files.write(file.toPath(), new byte[]{1});
        assertEquals(answer, call(activity.bridge, "image", BOARD + "1".repeat(64)));
        assertEquals(1, file.length());
    }

    @Test
    public void badImagesEndAsErrors() throws Exception {
        // Names of 2s, 3s and 4s all end in the same request error with the image message.
        for (var name : List.of("2", "3", "4")) {
            assertEquals(List.of("error", "request", "이미지를 받을 수 없습니다."), call(activity.bridge, "image", BOARD + name.repeat(64)));
        }
        // A 63-character name also fails; only the first slot is checked.
        assertEquals("error", call(activity.bridge, "image", BOARD + "1".repeat(63)).get(0));
    }

    @Test
    public void addressesAreKoreanOnly() throws Exception {
        // A one-character search returns two address and zip entries, and the second entry is
        // listed even though its zip is empty.
        var answer = call(activity.bridge, "addresses", "청");
        assertEquals(List.of(Map.of("address", "서울특별시 중구 세종대로 110", "zip", "04524"),
                Map.of("address", "부산광역시 연제구 중앙대로 1001", "zip", "")), answer.get(1));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // A method the task does not handle ends as ["notImplemented"], through the null reply
        // from ShopActivity's callback.
        assertEquals(List.of("notImplemented"), call(activity.bridge, "share", null));
    }

    @Test
    public void storedSessionIsLoadedAtTheNextStartAndClearedByLogout() throws Exception {
        // Log in on the first activity, then start a second activity that must load the stored
        // session.
        json(call(activity.bridge, "request", request("/member/login/", "{}")));
        var later = launch();
        String csrf = json(call(later.bridge, "request", request("/member/account/", null))).getString("csrf");
        // The second activity's client.cookies map holds the csrf value that its answer reported.
        assertTrue(((Map<?, ?>) later.client.cookies).containsValue(csrf));
        json(call(later.bridge, "request", request("/member/logout/", null)));
        // Logout empties the cookie map.
        assertTrue(((Map<?, ?>) later.client.cookies).isEmpty());
        // A third launch after logout needs login again, so logout also cleared the stored
        // session.
        assertEquals("login", call(launch().bridge, "request", request("/member/account/", null)).get(1));
    }
}
