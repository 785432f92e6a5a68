package site.torvavio.app;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;

/** Image URLs from the API, as the lists, the slip and the receipt resolve them. */
public class MediaUrlTest {

    @Test
    public void relativePathsJoinTheApiOriginAndAbsoluteOnesStay() {
        String origin = ApiConfig.API_URL.substring(0, ApiConfig.API_URL.indexOf("/api"));
        assertEquals(origin + "/storage/a.png", MediaUrl.resolve("/storage/a.png"));
        assertEquals(origin + "/storage/a.png", MediaUrl.resolve("storage/a.png"));
        assertEquals(origin + "/storage/a.png", MediaUrl.resolve(MediaUrl.resolve("storage/a.png")));
        assertEquals("https://cdn.example/x.png", MediaUrl.resolve("//cdn.example/x.png"));
        assertEquals("http://cdn.example/x.png", MediaUrl.resolve("http://cdn.example/x.png"));
        assertEquals("", MediaUrl.resolve(null));
        assertEquals("", MediaUrl.resolve("  "));

        JsonObject o = new JsonObject();
        o.addProperty("home_logo", " ");
        o.addProperty("logo_home", "/l.png");
        assertEquals(origin + "/l.png", MediaUrl.first(o, "image_logo_home", "home_logo", "logo_home"));
        assertEquals("", MediaUrl.first(o, "nada"));
    }
}
