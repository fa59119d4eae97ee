/*
 * a tests whether imageInfo.a() is positive, and b whether it is 90 or 270. c returns true for
 * RESPECT_ALL, false for IGNORE, and for RESPECT_PERFORMANCE only when the MIME type is JPEG,
 * WebP, HEIC or HEIF; a null type gives false there.
 */
package p;

import a7.Z_2;

import java.util.Set;

public abstract class n_2 {
    private static final Set<String> a =
            Z_2.j(new String[]{"image/jpeg", "image/webp", "image/heic", "image/heif"});

    public static final boolean a(j imageInfo) {
        return imageInfo.a() > 0;
    }

    public static final boolean b(j imageInfo) {
        return imageInfo.a() == 90 || imageInfo.a() == 270;
    }

    public static final boolean c(l_2 policy, String mimeType) {
        switch (policy) {
            case RESPECT_ALL:
                return true;
            case RESPECT_PERFORMANCE:
                return mimeType != null && a.contains(mimeType);
            case IGNORE:
                return false;
            default:
                throw new Z6.p_2();
        }
    }
}
