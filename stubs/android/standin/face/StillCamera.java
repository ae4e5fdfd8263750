// Stand-in for the phone's front camera (there is no camera here): a still of the person in front
// of it, always the same plain drawn face on a light frame, with a little sensor noise.
package standin.face;

import android.graphics.Bitmap;

import java.util.Random;

public final class StillCamera {
    private static final int W = 96;
    private static final int H = 128;
    private static final Random NOISE = new Random();

    private StillCamera() {
    }

    public static Bitmap capture() {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double dx = (x - W / 2.0) / (W * 0.35);
                double dy = (y - H / 2.0) / (H * 0.4);
                boolean eye = Math.abs(y - H * 0.42) < 5 && Math.abs(Math.abs(x - W / 2.0) - W * 0.16) < 6;
                boolean mouth = Math.abs(y - H * 0.7) < 3 && Math.abs(x - W / 2.0) < W * 0.15;
                int g = eye || mouth ? 50 : dx * dx + dy * dy <= 1 ? 180 : 235;
                g = Math.max(0, Math.min(255, g + NOISE.nextInt(17) - 8));
                px[y * W + x] = 0xFF000000 | g << 16 | g << 8 | g;
            }
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
    }
}
