package ch.feller.common.utils.graphics;

public class ColorUtils {

    /**
     * Pairs of kelvin and 0xRRGGBB colour, from 1000 K to 8000 K in steps of 100 K.
     */
    public static int[] kelvinToHexTableShort = new int[142];

    static {
        for (int i = 0; i < 71; i++) {
            kelvinToHexTableShort[i * 2] = 1000 + i * 100;
            kelvinToHexTableShort[i * 2 + 1] = CCTtoRGB(1000 + i * 100) & 0xffffff;
        }
    }

    /**
     * Black body colour of a colour temperature (approximation by T. Helland).
     */
    public static int CCTtoRGB(float kelvin) {
        double t = kelvin / 100;
        double red = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        double green = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661 : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        double blue = t >= 66 ? 255 : (t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307);
        return 0xff000000 | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }

    /**
     * Colour temperature between 1000 K and 8000 K whose colour is nearest to the given one.
     */
    public static float RGBtoCCT(int color) {
        float bestKelvin = 1000;
        int bestDistance = Integer.MAX_VALUE;
        for (int kelvin = 1000; kelvin <= 8000; kelvin += 10) {
            int rgb = CCTtoRGB(kelvin);
            int dr = ((rgb >> 16) & 0xff) - ((color >> 16) & 0xff);
            int dg = ((rgb >> 8) & 0xff) - ((color >> 8) & 0xff);
            int db = (rgb & 0xff) - (color & 0xff);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestKelvin = kelvin;
            }
        }
        return bestKelvin;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
