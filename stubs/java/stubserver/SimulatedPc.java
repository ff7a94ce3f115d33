// Stand-in for the app's signaling/media/relay server (not the real one), written for local runs
// and tests. This file: the simulated remote PC.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A simulated PC: its state changes with the input it receives, and its screen (a JPEG drawn from
 * that state) is what the server streams. All methods are thread-safe.
 */
public final class SimulatedPc {
    public static final int WIDTH = 800, HEIGHT = 500;

    /** One encoded screen; version grows whenever the state changes. */
    public record Frame(int width, int height, byte[] jpeg, long version) {}

    /** A mouse button event: btn 0 left, 1 right; x, y normalized; down false for release. */
    public record Click(int button, double x, double y, boolean down) {}

    private static final String SHIFTED_DIGITS = ")!@#$%^&*(";
    private static final int[] OEM_CODES = {0xBA, 0xBB, 0xBC, 0xBD, 0xBE, 0xBF, 0xC0, 0xDB, 0xDC, 0xDD, 0xDE};
    private static final Map<Integer, String> KEY_NAMES = Map.of(8, "Backspace", 9, "Tab", 13, "Enter", 27, "Esc",
            32, "Space", 37, "Left", 38, "Up", 39, "Right", 40, "Down", 46, "Del");
    private static final String OEM_PLAIN = ";=,-./`[\\]'", OEM_SHIFTED = ":+<_>?~{|}\"";

    private final String id, machineName;
    private final boolean accepts;
    private double pointerX = 0.5, pointerY = 0.5;
    private Click lastClick;
    private int lastScroll;
    private String lastKey = "", lastCombo = "";
    private final StringBuilder typed = new StringBuilder();
    private final Set<String> held = new LinkedHashSet<>();
    private final List<JsonObject> inputs = new ArrayList<>();
    private long version;
    private Frame cached;

    public SimulatedPc(String id, String machineName, boolean accepts) {
        this.id = id;
        this.machineName = machineName;
        this.accepts = accepts;
    }

    public String id() { return id; }
    public String machineName() { return machineName; }
    public boolean accepts() { return accepts; }
    public synchronized double pointerX() { return pointerX; }
    public synchronized double pointerY() { return pointerY; }
    public synchronized Click lastClick() { return lastClick; }
    public synchronized int lastScroll() { return lastScroll; }
    public synchronized String typedText() { return typed.toString(); }
    public synchronized String lastKey() { return lastKey; }
    public synchronized String lastCombo() { return lastCombo; }
    public synchronized Set<String> heldModifiers() { return new LinkedHashSet<>(held); }
    public synchronized long version() { return version; }

    /** Every input received so far, oldest first (copies). */
    public synchronized List<JsonObject> inputs() {
        List<JsonObject> copy = new ArrayList<>();
        inputs.forEach(o -> copy.add(o.deepCopy()));
        return copy;
    }

    /** Applies one input message ({@code t, x, y, btn, code, delta, down}). */
    public synchronized void apply(JsonObject in) {
        inputs.add(in.deepCopy());
        String t = str(in, "t");
        switch (t) {
            case "move" -> movePointer(in);
            case "down", "up" -> {
                movePointer(in);
                lastClick = new Click(num(in, "btn").intValue(), pointerX, pointerY, t.equals("down"));
            }
            case "scroll" -> lastScroll = num(in, "delta").intValue();
            case "key" -> key(num(in, "code").intValue() & 0xFF, in.has("down") && in.get("down").getAsBoolean());
            default -> { }
        }
        version++;
    }

    private void movePointer(JsonObject in) {
        if (in.has("x")) pointerX = Math.max(0, Math.min(1, num(in, "x").doubleValue()));
        if (in.has("y")) pointerY = Math.max(0, Math.min(1, num(in, "y").doubleValue()));
    }

    private void key(int code, boolean down) {
        String modifier = modifierName(code);
        if (modifier != null) {
            if (down) held.add(modifier); else held.remove(modifier);
            return;
        }
        if (!down) return;
        lastKey = keyName(code);
        if (held.contains("Ctrl") || held.contains("Alt") || held.contains("Win")) {
            StringBuilder combo = new StringBuilder();
            for (String m : List.of("Ctrl", "Alt", "Shift", "Win")) if (held.contains(m)) combo.append(m).append('+');
            lastCombo = combo.append(lastKey).toString();
        } else if (code == 8) {
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
        } else if (code == 13) {
            typed.append('\n');
        } else {
            char c = printable(code, held.contains("Shift"));
            if (c != 0) typed.append(c);
        }
    }

    private static String modifierName(int code) {
        return switch (code) {
            case 16, 160, 161 -> "Shift";
            case 17, 162, 163 -> "Ctrl";
            case 18, 164, 165 -> "Alt";
            case 91, 92 -> "Win";
            default -> null;
        };
    }

    /** US-layout character of a printable key, or 0. */
    private static char printable(int code, boolean shift) {
        if (code >= 65 && code <= 90) return (char) (shift ? code : code + 32);
        if (code >= 48 && code <= 57) return shift ? SHIFTED_DIGITS.charAt(code - 48) : (char) code;
        if (code == 32) return ' ';
        if (code == 9) return '\t';
        for (int i = 0; i < OEM_CODES.length; i++) {
            if (OEM_CODES[i] == code) return (shift ? OEM_SHIFTED : OEM_PLAIN).charAt(i);
        }
        return 0;
    }

    private static String keyName(int code) {
        if ((code >= 65 && code <= 90) || (code >= 48 && code <= 57)) return String.valueOf((char) code);
        if (code >= 112 && code <= 123) return "F" + (code - 111);
        String named = KEY_NAMES.get(code);
        if (named != null) return named;
        char c = printable(code, false);
        return c != 0 ? String.valueOf(c) : String.format("0x%02X", code);
    }

    /** The current screen, re-encoded only when the state changed since the last call. */
    public synchronized Frame frame() {
        if (cached == null || cached.version() != version) {
            cached = new Frame(WIDTH, HEIGHT, render(), version);
        }
        return cached;
    }

    private byte[] render() {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x1F3A5F));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString(machineName + "  (" + id + ")", 24, 46);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
        String click = lastClick == null ? "-" : String.format(Locale.ROOT, "%s %s em (%.3f, %.3f)",
                lastClick.button() == 1 ? "direito" : "esquerdo", lastClick.down() ? "pressionado" : "solto",
                lastClick.x(), lastClick.y());
        List<String> lines = new ArrayList<>(List.of(
                String.format(Locale.ROOT, "Ponteiro: (%.3f, %.3f)", pointerX, pointerY),
                "Último clique: " + click,
                "Última rolagem: " + lastScroll,
                "Última tecla: " + lastKey + "   Combinação: " + lastCombo,
                "Texto digitado:"));
        String[] typedLines = typed.toString().replace("\t", "    ").split("\n", -1);
        for (int i = Math.max(0, typedLines.length - 10); i < typedLines.length; i++) lines.add("  " + typedLines[i]);
        for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i), 24, 90 + i * 26);

        int px = (int) Math.round(pointerX * (WIDTH - 1)), py = (int) Math.round(pointerY * (HEIGHT - 1));
        g.setColor(Color.YELLOW);
        g.setStroke(new BasicStroke(2));
        g.drawLine(px - 12, py, px + 12, py);
        g.drawLine(px, py - 12, px, py + 12);
        g.fillPolygon(new Polygon(new int[]{px, px, px + 5, px + 8, px + 10, px + 7, px + 12},
                new int[]{py, py + 17, py + 13, py + 20, py + 19, py + 12, py + 12}, 7));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Number num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsNumber();
    }
}
