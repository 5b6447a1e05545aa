// Stand-in for Minecraft's font (class_327): fixed 6 px per character and 9 px lines; measures and wraps, draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int CHAR_WIDTH = 6, LINE_HEIGHT = 9;

    /** Stand-in: the width of a plain string. */
    public int width(String text) { return text.length() * CHAR_WIDTH; }

    public int method_27525(class_2561 text) { return width(text.getString()); }

    /** Splits the text into lines no wider than maxWidth, at spaces where one is in reach, at line breaks always. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        int fit = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String rest : text.getString().split("\n", -1)) {
            while (rest.length() > fit) {
                int cut = rest.lastIndexOf(' ', fit);
                String line = rest.substring(0, cut > 0 ? cut : fit);
                rest = rest.substring(cut > 0 ? cut + 1 : fit);
                lines.add(() -> line);
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }
}
