/*
 * Wraps a file path on an Okio FileSystem as a p_2 source. The first h() call opens a buffered
 * source, and later calls return that same instance. close() marks the object closed and closes
 * the opened source and the extra closeable; after that h() throws IllegalStateException. Both
 * methods are synchronized, so opening and closing cannot interleave.
 */
package p;

import java.io.Closeable;

import okio.BufferedSource;
import okio.FileSystem;
import okio.Okio;
import okio.Path;

public final class o_2 extends p_2 {
    private final Path b;
    private final FileSystem c;
    private final String d;
    private final Closeable e;
    private final p_2.a_2 f;
    private boolean g;
    private BufferedSource h;

    public o_2(Path path, FileSystem fileSystem, String diskCacheKey,
               Closeable closeable, p_2.a_2 metadata) {
        super(null);
        this.b = path;
        this.c = fileSystem;
        this.d = diskCacheKey;
        this.e = closeable;
        this.f = metadata;
    }

    private void k() {
        // Guards every read after close().
        if (g) throw new IllegalStateException("closed");
    }

    @Override
    public synchronized void close() {
        g = true;
        if (h != null) {
            coil.util.i_2.d(h);
        }
        if (e != null) {
            coil.util.i_2.d(e);
        }
    }

    @Override
    public p_2.a_2 d() {
        return f;
    }

    @Override
    public synchronized BufferedSource h() {
        try {
            k();

            BufferedSource existing = h;
            if (existing != null) {
                return existing;
            }

            BufferedSource buffered = Okio.buffer(m().source(b));
            this.h = buffered;
            return buffered;
        } catch (Throwable throwable) {
            // Open failures such as IOException are rethrown unchanged, even though h() declares
            // no checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    public final String l() {
        return d;
    }

    public FileSystem m() {
        return c;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
