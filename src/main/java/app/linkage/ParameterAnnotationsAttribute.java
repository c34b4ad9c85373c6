/*
 * Models the runtime-visible and runtime-invisible parameter annotation attributes as a raw byte
 * body. Its methods read that body into a per-parameter Annotation array, write such an array
 * back, and re-encode the body against another constant pool. Checked failures from the helper
 * readers and writers are rethrown as RuntimeException.
 */
package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ParameterAnnotationsAttribute extends Attribute3 {

    public static final String VISIBLE_NAME = "RuntimeVisibleParameterAnnotations";

    public static final String INVISIBLE_NAME = "RuntimeInvisibleParameterAnnotations";

    ParameterAnnotationsAttribute(ConstantPool pool, int length, DataInputStream in)
            throws IOException {
        super(pool, length, in);
    }

    public ParameterAnnotationsAttribute(ConstantPool pool, String attributeName) {
        // The default body is the single byte 0, which getParameterCount reads as zero parameters.
        this(pool, attributeName, new byte[] { 0 });
    }

    public ParameterAnnotationsAttribute(ConstantPool pool, String attributeName, byte[] bytes) {
        super(pool, attributeName, bytes);
    }

    @Override
    public String toString() {
        Annotation[][] annotations = readParameterAnnotations();

        StringBuilder sb = new StringBuilder();

        // Each parameter's annotations are followed by a space, and each parameter ends with ", ".
        for (Annotation[] paramAnnotations: annotations) {
            for (Annotation a: paramAnnotations) {
                sb.append(a.toString()).append(" ");
            }

            sb.append(", ");
        }

        // Drops the space before each comma and the trailing ", ". One parameter with @A gives "@A
        // , " and then "@A". Parameters @A and none give "@A , , " and then "@A,".
        return sb.toString().replaceAll(" (?=,)|, $", "");
    }

    @Override
    void putEntry(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);

        writeAnnotationMap(map);
    }

    @Override
    void putAll(Map<String, String> map) {
        writeAnnotationMap(map);
    }
    
    public Annotation[][] readParameterAnnotations() {
        try {
            AnnotationReader reader = new AnnotationReader(info, constantPool);
            return reader.getParameterAnnotations();
        } catch (Exception e) {
            // Only the exception's string text is carried into the RuntimeException.
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public Attribute3 remap(ConstantPool newPool, Map<String, String> renaming) {
        // Re-encodes the current body against newPool with the renaming applied, and returns a new
        // attribute. This object keeps its own bytes and pool.
        ByteEncoder encoder = new ByteEncoder(info, constantPool, newPool, renaming);

        try {
            encoder.encode();
            return new ParameterAnnotationsAttribute(newPool, attributeName(), encoder.getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    void writeAnnotationMap(Map<String, String> map) {
        // Builds a renaming reader over the current body and pool with the given map, then runs
        // its encode step.
        RenamingReader reader = new RenamingReader(info, constantPool, map);

        try {
            reader.encode();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void writeParameterAnnotations(Annotation[][] annotations) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter dout = new DataWriter(bytes, constantPool);

        try {
            // Writes the body as the parameter count, then for each parameter its annotation count
            // followed by each annotation.
            dout.writeCount(annotations.length);

            for (Annotation[] paramAnnotations: annotations) {
                dout.writeLength(paramAnnotations.length);

                for (int j = 0; j < paramAnnotations.length; j++) {
                    paramAnnotations[j].write(dout);
                }
            }

            dout.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The body is replaced only after every annotation has been written, so a failed write
        // leaves the old bytes in place.
        setInfo(bytes.toByteArray());
    }

    public int getParameterCount() {
        // Masks the first body byte to an unsigned value, 0 to 255.
        return info[0] & 0xFF;
    }
}
