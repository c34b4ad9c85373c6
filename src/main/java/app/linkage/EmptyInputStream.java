/*
 * An input stream whose counters report nothing: size and position are always 0, hasMore is false,
 * and read returns 0 on every call.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;

public class EmptyInputStream extends InputStream implements Countable {
    @Override
    public int read() throws IOException {
        return 0;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public int position() {
        return 0;
    }
}
