// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.util.Dim2i): a screen rectangle.
package net.caffeinemc.mods.sodium.client.util;

public record Dim2i(int x, int y, int width, int height) {
    public int getLimitX() {
        return x + width;
    }

    public int getCenterY() {
        return y + height / 2;
    }

    public boolean containsCursor(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < getLimitX() && mouseY >= y && mouseY < y + height;
    }
}
