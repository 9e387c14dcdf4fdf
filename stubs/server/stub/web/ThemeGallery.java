/*
 * Stand-in for the theme site http://www.themes.example/chess-themes/ (served by WebServer): a page
 * linking one .chesstheme file per row of stubs/server/data/themes.tsv, and those files, ZIPs of the
 * PNG names that Theme.extractTheme takes, drawn at request time as plain placeholder shapes.
 */
package stub.web;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ThemeGallery {
    static final int SQUARE = 64;
    final List<String[]> themes;

    ThemeGallery(Path table) throws IOException {
        themes = GameCollection.readTable(table);
    }

    String page() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Chess themes</title></head><body>\n<h1>Chess themes</h1>\n<ul>\n");
        for (String[] theme : themes) {
            sb.append("<li><a href=\"").append(theme[0].toLowerCase()).append(".chesstheme\">").append(theme[0]).append("</a></li>\n");
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }

    /** The theme of that (lower-case) name as a ZIP, or null. */
    byte[] themeFile(String name) {
        for (String[] theme : themes) {
            if (!theme[0].toLowerCase().equals(name)) continue;
            Color light = color(theme[1]), dark = color(theme[2]), white = color(theme[3]), black = color(theme[4]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                png(zip, "piece_set.png", pieceSet(white, black));
                png(zip, "light_square.png", solid(light));
                png(zip, "dark_square.png", solid(dark));
                png(zip, "light_square_3d.png", solid(light));
                png(zip, "dark_square_3d.png", solid(dark));
                png(zip, "light_piece_3d.png", solid(white));
                png(zip, "dark_piece_3d.png", solid(black));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }
        return null;
    }

    static Color color(String rgb) {
        return new Color(Integer.parseInt(rgb, 16));
    }

    static void png(ZipOutputStream zip, String name, BufferedImage image) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        ImageIO.write(image, "png", zip);
        zip.closeEntry();
    }

    static BufferedImage solid(Color color) {
        BufferedImage image = new BufferedImage(SQUARE, SQUARE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, SQUARE, SQUARE);
        g.dispose();
        return image;
    }

    /**
     * The sheet ChessBoard2d cuts up: six squares across in the order P N B R Q K, white pieces in the
     * top row, black below, one solid shape each on a transparent ground, outlined in the other colour.
     */
    static BufferedImage pieceSet(Color white, Color black) {
        BufferedImage image = new BufferedImage(SQUARE * 6, SQUARE * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int row = 0; row < 2; row++) {
            for (int kind = 0; kind < 6; kind++) {
                int x = kind * SQUARE, y = row * SQUARE, c = SQUARE / 2;
                Shape shape;
                switch (kind) {
                    case 0: shape = new Ellipse2D.Float(x + 20, y + 20, 24, 24); break;
                    case 1: shape = new Polygon(new int[] {x + c, x + 54, x + 10}, new int[] {y + 8, y + 56, y + 56}, 3); break;
                    case 2: shape = new Polygon(new int[] {x + c, x + 54, x + c, x + 10}, new int[] {y + 6, y + c, y + 58, y + c}, 4); break;
                    case 3: shape = new Rectangle2D.Float(x + 12, y + 12, 40, 40); break;
                    case 4: shape = new Ellipse2D.Float(x + 6, y + 6, 52, 52); break;
                    default: shape = new Polygon(new int[] {x + 24, x + 40, x + 40, x + 58, x + 58, x + 40, x + 40, x + 24, x + 24, x + 6, x + 6, x + 24},
                            new int[] {y + 6, y + 6, y + 24, y + 24, y + 40, y + 40, y + 58, y + 58, y + 40, y + 40, y + 24, y + 24}, 12);
                }
                g.setColor(row == 0 ? white : black);
                g.fill(shape);
                g.setColor(row == 0 ? black : white);
                g.draw(shape);
            }
        }
        g.dispose();
        return image;
    }
}
