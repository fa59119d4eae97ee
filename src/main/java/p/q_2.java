/*
 * Factories that build p_2 sources: a and b wrap a BufferedSource together with a value derived
 * from the context, and c wraps a file path.
 */
package p;

import android.content.Context;

import java.io.Closeable;

import okio.BufferedSource;
import okio.FileSystem;
import okio.Path;

public abstract class q_2 {
    public static final p_2 a(BufferedSource source, Context context) {
        return new s_2(source, coil.util.i_2.m(context), null);
    }

    public static final p_2 b(BufferedSource source, Context context,
                              p_2.a_2 metadata) {
        return new s_2(source, coil.util.i_2.m(context), metadata);
    }

    public static final p_2 c(Path path, FileSystem fileSystem,
                              String diskCacheKey, Closeable closeable) {
        return new o_2(path, fileSystem, diskCacheKey, closeable, null);
    }

    /**
     * Default-argument helper: bit 2 of mask selects FileSystem.SYSTEM, bit 4 a null cache key and
     * bit 8 a null closeable. Example: mask 6 uses the system file system and a null key but keeps
     * the given closeable.
     */
    public static p_2 d(Path path, FileSystem fileSystem, String diskCacheKey,
                        Closeable closeable, int mask, Object unused) {
        if ((mask & 2) != 0) {
            fileSystem = FileSystem.SYSTEM;
        }
        if ((mask & 4) != 0) {
            diskCacheKey = null;
        }
        if ((mask & 8) != 0) {
            closeable = null;
        }
        return c(path, fileSystem, diskCacheKey, closeable);
    }
}
