// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit;

public final class Color {
    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        for (int c : new int[] {red, green, blue}) {
            if (c < 0 || c > 255) throw new IllegalArgumentException("Colour component out of 0..255: " + c);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }
    public static Color fromBGR(int blue, int green, int red) { return new Color(red, green, blue); }
}
