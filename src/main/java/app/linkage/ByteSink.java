package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The StackMapTable attribute of a Code attribute: number_of_entries, then the frames, which
 * RowVisitor walks.
 */
public class ByteSink extends Attribute3 {
    public static final String NAME = "StackMapTable";

    ByteSink(ConstantPool pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    ByteSink(ConstantPool pool, byte[] info) {
        super(pool, NAME, info);
    }

    /** Copies the frames, copying the class entry of every Object type into newPool. */
    @Override
    public Attribute3 remap(ConstantPool newPool, Map<String, String> map) {
        ConstantPool pool = constantPool;
        ByteCodec copier = new ByteCodec(info) {
            @Override
            protected int[] transformSource(int[] tags, int[] data) {
                int[] copied = new int[data.length];
                for (int i = 0; i < data.length; i++) {
                    copied[i] = transformDistance(tags[i], data[i]);
                }
                return copied;
            }

            @Override
            protected int transformDistance(int tag, int data) {
                return tag == RowVisitor.OBJECT ? pool.copyEntry(data, newPool, map) : data;
            }
        };
        try {
            return new ByteSink(newPool, copier.finish());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
