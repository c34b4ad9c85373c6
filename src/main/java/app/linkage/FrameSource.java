/*
 * Declares accessors for a frame's width, height, stride, pixel ByteBuffer, channels and depth.
 */
package app.linkage;

import java.nio.ByteBuffer;

public interface FrameSource
{
    int	getWidth();
    int	getHeight();
    int	getStride();
    ByteBuffer	getPixels();

    int	getChannels();
    int	getDepth();
}
