// Stand-in for the app's servers: service.example, where the watch answers a remote photo request by taking a photo and uploading it.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Answers service.example through the content host; once a photograph request is accepted (the watch is online),
 * the watch takes the photo at once and adds it to its remote-camera album (type 1), where pic_sync lists it.
 */
final class CameraHost extends Host {
    private final Host content;

    CameraHost(State state, Host content) {
        super(state);
        this.content = content;
    }

    @Override
    Object route(Req r, JSONObject user) {
        Object reply = content.route(r, user);
        if (r.path.equals("/watch/photograph") && reply instanceof JSONObject
                && ((JSONObject) reply).getIntValue("result") == 10000) {
            takePhoto(state.watch(r.p("watchid")));
        }
        return reply;
    }

    private void takePhoto(JSONObject w) {
        long id = state.nextId();
        byte[] image = picture(id);
        String uri = "album/" + w.getString("watchid") + "/" + id + ".png";
        state.files.put(uri, image);
        State.arr(w, "photos").add(obj("id", id, "uri", uri, "size", image.length, "type", 1,
                "create_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
        w.remove("camera_pending");
    }

    /** What the watch's camera sees: a small picture whose colour changes with the photo id. */
    private static byte[] picture(long id) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id % 12) / 12f, 0.5f, 0.9f)));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
