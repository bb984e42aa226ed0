// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d.platform.NativeImage): an RGBA image that can be written as PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * Pixels live in a Java BufferedImage: the format and clear arguments are ignored and close does
 * nothing, where Minecraft's NativeImage holds native memory that close frees.
 */
public final class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private final Format format;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        this.format = format;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** Reads a PNG. */
    public static NativeImage read(java.io.InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(Format.RGBA, read.getWidth(), read.getHeight(), false);
        image.image.getGraphics().drawImage(read, 0, 0, null);
        return image;
    }

    public Format format() {
        return format;
    }

    /** The pixel in ABGR order (red in the low byte), as the game packs it. */
    public int getPixelRGBA(int x, int y) {
        return net.minecraft.util.FastColor.ABGR32.fromArgb32(image.getRGB(x, y));
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        image.setRGB(x, y, net.minecraft.util.FastColor.ABGR32.fromArgb32(abgr));
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void writeToFile(Path file) throws IOException {
        ImageIO.write(image, "png", file.toFile());
    }

    @Override
    public void close() {
    }
}
