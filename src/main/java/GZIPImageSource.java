import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.GZIPInputStream;
import java.awt.image.MemoryImageSource;

/**
 * Image producer for a gzip-compressed bitmap: 4-byte aligned rows of 16, 24 or 32 bits a pixel,
 * delivered in stored order. The data is decoded at construction, since the buffer is reused
 * afterwards; the gzip MTIME field is ignored.
 */
class GZIPImageSource extends MemoryImageSource
{
	GZIPImageSource(int width, int height, byte[] buf, int offset, int scanWidth, byte bitsPerPixel)
	{
		super(width, height, Decode(width, height, buf, offset, scanWidth, bitsPerPixel), 0, width);
	}

	static int[] Decode(int width, int height, byte[] buf, int offset, int scanWidth, int bitsPerPixel)
	{
		int[] pixels = new int[width * height];
		int bytesPerPixel = bitsPerPixel / 8;
		// Rows are padded to a multiple of 4 bytes. A scanWidth of 3 at 24 bits gives (72 + 31) /
		// 32 * 4 = 12 bytes.
		byte[] row = new byte[(scanWidth * bitsPerPixel + 31) / 32 * 4];
		try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset))))
		{
			for (int y = 0; y < height; y++)
			{
				// A stream that ends early throws EOFException here, and the catch below handles
				// it.
				in.readFully(row);
				for (int x = 0; x < width; x++)
				{
					int p = x * bytesPerPixel;
					int rgb;
					if (bitsPerPixel == 16)
					{
						int v = (row[p] & 0xff) | ((row[p + 1] & 0xff) << 8);
						// Each 5-bit field moves to the top of its 8-bit channel: 0x7c00 becomes
						// 0xf80000.
						rgb = ((v & 0x7c00) << 9) | ((v & 0x3e0) << 6) | ((v & 0x1f) << 3);
					}
					else
						rgb = (row[p] & 0xff) | ((row[p + 1] & 0xff) << 8) | ((row[p + 2] & 0xff) << 16);
					// Alpha is forced opaque.
					pixels[y * width + x] = 0xff000000 | rgb;
				}
			}
		}
		catch (Exception e)
		{
			// On failure, rows already decoded stay and the rest remain 0, which is transparent
			// black.
			DumpMsg("decode failed: " + e);
		}
		return pixels;
	}

	private static void DumpMsg(String msg)
	{
		log.trace("[GZIPImageSource] " + msg);
	}
}
