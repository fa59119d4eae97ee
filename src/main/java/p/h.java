/*
 * Computes image scaling factors for the two modes FIT and FILL. a gives a power-of-two sample
 * size from integer sizes, while b and c give the exact double scale ratio; any other mode throws.
 */
package p;

public final class h {
    public static final h a = new h();

    private h() {
    }

    public static final int a(int srcWidth, int srcHeight,
                              int dstWidth, int dstHeight, x.h scale) {
        // Integer division, then highestOneBit, rounds down to a power of two. Example: a 1000x800
        // source into 300x300 gives 3→2 and 2→2, so both modes give 2. A zero destination size
        // throws ArithmeticException.
        int widthInSampleSize = Integer.highestOneBit(srcWidth / dstWidth);
        int heightInSampleSize = Integer.highestOneBit(srcHeight / dstHeight);

        int sampleSize;
        switch (scale) {
            case FIT:
                sampleSize = Math.max(widthInSampleSize, heightInSampleSize);
                break;
            case FILL:
                sampleSize = Math.min(widthInSampleSize, heightInSampleSize);
                break;
            default:
                throw new Z6.p_2();
        }

        return kotlin.ranges.n_2.e(sampleSize, 1);
    }

    public static final double b(double srcWidth, double srcHeight,
                                 double dstWidth, double dstHeight, x.h scale) {
        double widthScale = dstWidth / srcWidth;
        double heightScale = dstHeight / srcHeight;

        double scaleValue;
        switch (scale) {
            case FIT:
                // FIT takes the smaller ratio so the whole source fits, and FILL takes the larger
                // so it covers. Example: 200x100 into 100x100 gives 0.5 and 1.0, so FIT is 0.5 and
                // FILL is 1.0.
                scaleValue = Math.min(widthScale, heightScale);
                break;
            case FILL:
                scaleValue = Math.max(widthScale, heightScale);
                break;
            default:
                throw new Z6.p_2();
        }

        return scaleValue;
    }

    public static final double c(int srcWidth, int srcHeight,
                                 int dstWidth, int dstHeight, x.h scale) {
        // Casting before dividing avoids integer division, which would turn 100/200 into 0.
        double widthScale = (double) dstWidth / srcWidth;
        double heightScale = (double) dstHeight / srcHeight;

        double scaleValue;
        switch (scale) {
            case FIT:
                scaleValue = Math.min(widthScale, heightScale);
                break;
            case FILL:
                scaleValue = Math.max(widthScale, heightScale);
                break;
            default:
                throw new Z6.p_2();
        }

        return scaleValue;
    }
}
