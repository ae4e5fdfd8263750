// Stand-in for the face-matching engine (none is served here): a template is the 8x8 grid of mean
// grey levels of a still, kept under its face id; a still matches a face id when it is close to the
// template enrolled under that id.
package standin.face;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

public final class FaceEngine {
    private static final int GRID = 8;
    private static final int MAX_DIFF = 12;

    private FaceEngine() {
    }

    public static void enrol(Context ctx, String faceId, Bitmap still) {
        sp(ctx).edit().putString(faceId, Base64.encodeToString(template(still), Base64.NO_WRAP)).apply();
    }

    public static boolean match(Context ctx, String faceId, Bitmap still) {
        String saved = faceId == null ? null : sp(ctx).getString(faceId, null);
        if (saved == null) {
            return false;
        }
        byte[] a = Base64.decode(saved, Base64.NO_WRAP);
        byte[] b = template(still);
        int sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        }
        return sum / a.length <= MAX_DIFF;
    }

    private static byte[] template(Bitmap still) {
        int w = still.getWidth();
        int h = still.getHeight();
        int[] px = new int[w * h];
        still.getPixels(px, 0, w, 0, 0, w, h);
        long[] sum = new long[GRID * GRID];
        int[] n = new int[GRID * GRID];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int cell = y * GRID / h * GRID + x * GRID / w;
                sum[cell] += (((c >> 16) & 0xFF) * 3 + ((c >> 8) & 0xFF) * 6 + (c & 0xFF)) / 10;
                n[cell]++;
            }
        }
        byte[] t = new byte[GRID * GRID];
        for (int i = 0; i < t.length; i++) {
            t[i] = (byte) (n[i] == 0 ? 0 : sum[i] / n[i]);
        }
        return t;
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("standin_face", Context.MODE_PRIVATE);
    }
}
