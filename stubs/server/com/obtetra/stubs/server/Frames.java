/*
 * Stand-in for the gateway's camera images: the JPEG a camera would give is drawn from its state
 * instead (a solid colour per camera, its name and the time shown), with the JDK's ImageIO.
 */
package com.obtetra.stubs.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public final class Frames {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Frames() {
    }

    public static byte[] jpeg(GatewayState.Camera c, long time, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(c.color));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 12)));
        g.drawString(c.name, w / 20, h / 3);
        g.drawString(GatewayState.iso(time), w / 20, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpeg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
