// Stand-in for the Yupoo web service, written for this project's tests and runs:
// makes the plain images the stub serves (seeded photos, scaled sizes, user icons, album covers).
package yupoo.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Image making and scaling (static, thread-safe). */
final class StubImages {

    static final String[] LABELS = {"square", "small", "medium", "medish", "original"};

    private StubImages() {}

    static boolean isLabel(String label) {
        for (String l : LABELS) if (l.equals(label)) return true;
        return false;
    }

    /** Pixel size {width, height} of a label for an original of w x h (0 x 0 when unknown). */
    static int[] dims(String label, int w, int h) {
        if (w <= 0 || h <= 0) return new int[] {0, 0};
        int limit;
        switch (label) {
            case "square": return new int[] {75, 75};
            case "small": limit = 240; break;
            case "medium": limit = 500; break;
            case "medish": limit = 640; break;
            default: return new int[] {w, h};
        }
        if (Math.max(w, h) <= limit) return new int[] {w, h};
        if (w >= h) return new int[] {limit, Math.max(1, (int) Math.round((double) h * limit / w))};
        return new int[] {Math.max(1, (int) Math.round((double) w * limit / h)), limit};
    }

    /** A plain picture: a solid colour with a lighter disc and a darker band, as PNG bytes. */
    static byte[] plain(int w, int h, int rgb) {
        Color c = new Color(rgb);
        Color light = c.brighter(), dark = c.darker();
        // a 3-colour palette image: the same picture as RGB, but far quicker to encode
        IndexColorModel cm = new IndexColorModel(2, 3,
                new byte[] {(byte) c.getRed(), (byte) light.getRed(), (byte) dark.getRed()},
                new byte[] {(byte) c.getGreen(), (byte) light.getGreen(), (byte) dark.getGreen()},
                new byte[] {(byte) c.getBlue(), (byte) light.getBlue(), (byte) dark.getBlue()});
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(light);
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.setColor(dark);
        g.fillRect(0, h - Math.max(1, h / 8), w, Math.max(1, h / 8));
        g.dispose();
        return png(img);
    }

    /** The image for a label from the original bytes: PNG of the scaled (square: centre-cropped) picture. */
    static byte[] scaled(byte[] original, String label) {
        BufferedImage src = read(original);
        if (src == null) return original;
        int[] d = dims(label, src.getWidth(), src.getHeight());
        if (!label.equals("square") && d[0] == src.getWidth() && d[1] == src.getHeight()) return original;
        int sx = 0, sy = 0, sw = src.getWidth(), sh = src.getHeight();
        if (label.equals("square")) {
            int side = Math.min(sw, sh);
            sx = (sw - side) / 2;
            sy = (sh - side) / 2;
            sw = side;
            sh = side;
        }
        BufferedImage out = new BufferedImage(d[0], d[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, d[0], d[1]);
        g.drawImage(src, 0, 0, d[0], d[1], sx, sy, sx + sw, sy + sh, null);
        g.dispose();
        return png(out);
    }

    static BufferedImage read(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Format name ImageIO gives the bytes ("png", "jpeg", ...), or null. */
    static String formatOf(byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            return it.hasNext() ? it.next().getFormatName().toLowerCase() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 1 && b[0] == 'B' && b[1] == 'M') return "image/bmp";
        return "application/octet-stream";
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
