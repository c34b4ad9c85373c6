/*
 * Writes a Sprite as a TGA image with an 18-byte header. All 16-bit fields go through swapBytes so
 * that they land low byte first. After the header come the pixel rows, each pixel three bytes, or
 * four when alpha is requested.
 */
package app.linkage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TgaWriter
	implements ImageWriter
{
	private static String[] names;
	
	static
	{
		if (getNames() == null) setNames(new String[3]);
	}
	
	public static void setNames(String[] names)
	{
		TgaWriter.names = names;
	}
	
	public static String[] getNames()
	{
		return names;
	}
	
	private static short swapBytes(short value)
	{
		// Example: 0x1234 becomes 0x123412 after the shifts, the short cast keeps 0x3412, and
		// writeShort emits 0x34 then 0x12.
		int i = value & 0xFFFF;
		return (short) (i << 8 | (i & 0xFF00) >>> 8);
	}
	
	@Override
	public void write(Sprite image, String format, OutputStream out, boolean writeAlpha) throws IOException
	{
		DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
		
		dataOut.writeByte(0);
		dataOut.writeByte(0);
		dataOut.writeByte(2);
		dataOut.writeShort(swapBytes((short) 0));
		dataOut.writeShort(swapBytes((short) 0));
		dataOut.writeByte(0);
		dataOut.writeShort(swapBytes((short) 0));
		dataOut.writeShort(swapBytes((short) 0));
		dataOut.writeShort(swapBytes((short) image.getWidth()));
		dataOut.writeShort(swapBytes((short) image.getHeight()));
		if (writeAlpha)
		{
			// Bits per pixel match the bytes written per pixel below: four with alpha, three
			// without.
			dataOut.writeByte(32);
			dataOut.writeByte(1);
		}
		else
		{
			dataOut.writeByte(24);
			dataOut.writeByte(0);
		}
		
		// rows are stored bottom-up, pixels as BGR(A)
		for (int i = image.getHeight() - 1; i >= 0; i--)
			for (int j = 0; j < image.getWidth(); j++)
			{
				Color2 color = image.getColor(j, i);
				// Each channel is scaled by 255 and truncated, so 0.5 gives 127 and 1.0 gives 255,
				// stored as the byte 0xFF.
				dataOut.writeByte((byte) (int) (color.blue * 255.0F));
				dataOut.writeByte((byte) (int) (color.green * 255.0F));
				dataOut.writeByte((byte) (int) (color.red * 255.0F));
				if (writeAlpha) dataOut.writeByte((byte) (int) (color.alpha * 255.0F));
			}
		// Closing also flushes the buffer and closes the caller's stream underneath.
		dataOut.close();
	}
}
