/*
 * Loads raw bytes for images and sound streams. readResource fills a fixed-size array from a
 * classpath resource. createImage and openStream cut one length-prefixed chunk out of such an
 * array and hand it to the LCDUI image decoder or wrap it as an in-memory stream.
 */
package net.obranor.game.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{
    public Image createImage(byte[] data, int startIndex)
    {
        byte[] img = readChunk(data, startIndex);
        return Image.createImage(img, 0, img.length);
    }
    
    public InputStream openStream(byte[] data, int startIndex)
    {
        return new ByteArrayInputStream(readChunk(data, startIndex));
    }
    
    /**
     * The four bytes at startIndex hold a big-endian length, and the data follows them. For prefix
     * bytes 00 00 01 02 the chunk is the 258 bytes that begin at startIndex + 4, and the array
     * must hold all of them.
     */
    private byte[] readChunk(byte[] data, int startIndex)
    {
        byte[] bytes = null;
        long length = -1L;

        // 大致介绍一下数据格式：
        // 前四个 byte 为数据长度，剩下的为数据本身。
        length = (long) ((data[startIndex] & 0xFF) << 24) | (data[startIndex + 1] & 0xFF) << 16
                | (data[startIndex + 2] & 0xFF) << 8 | data[startIndex + 3] & 0xFF;

        bytes = new byte[(int) length];
        for (int k = 0; k < length; k++) bytes[k] = data[startIndex + k + 4];

        return bytes;
    }

    /**
     * read may return fewer bytes than asked, so the loop repeats until the array is full or the
     * stream ends. Any unfilled tail stays zero. An IOException yields null instead of a partial
     * array.
     */
    public byte[] readResource(int length, String path)
    {
        byte[] bytes = null;
        try
        {
            bytes = new byte[length];
            InputStream in = getClass().getResourceAsStream(path);
            try
            {
                int off = 0;
                while (off < length)
                {
                    int n = in.read(bytes, off, length - off);
                    if (n < 0) break;
                    off += n;
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            bytes = null;
        }
        return bytes;
    }
}
