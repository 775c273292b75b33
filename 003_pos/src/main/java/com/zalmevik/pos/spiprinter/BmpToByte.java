package com.zalmevik.pos.spiprinter;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * <p/>
 * <p>Description: [转换和处理Bitmap图像类]</p>
 */
public class BmpToByte  {

    /**
     * <p>Title: bmpWriteBuf</p>
     * <p>Description:将Bitmap转换为byte字节数组 </p>
     *
     * @param bitmap  要打印转换的bmp
     * @param buf     转换后的byte数组（打印需要的数据）
     * @param reverse true时按颜色取点（非黑为0，黑为1）；false时非0像素为1
     */
    public void bmpWriteBuf(Bitmap bitmap, byte[] buf, boolean reverse) {

        // Each image row is packed into size_width bytes, so a row width that is not a multiple of
        // 8 is rounded up; a width of 385 gives 49 bytes per row.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int buftemp[] = new int[width * height];

        int size_width = width / 8;
        if ((width % 8) != 0)
            size_width = size_width + 1;

        byte buf_1[] = new byte[width * height];
        bitmap.getPixels(buftemp, 0, width, 0, 0, width, height);

        int deepPixel = 1;
        int grey;
        int r, g, b, temp = 0;
        // When reverse is true, only pure black (red, green and blue all zero) becomes a printed
        // dot and alpha is ignored. When reverse is false, any nonzero ARGB value becomes a dot,
        // so only fully transparent black is left blank.
        for (int m = 0; m < height; m++) {
            for (int n = 0; n < width; n++) {
                grey = buftemp[m * width + n];
                if (reverse == false) {
                    if (grey != 0x00000000) {
                        buf_1[m * width + n] = (byte) deepPixel;
                    } else {
                        buf_1[m * width + n] = (byte) 0x00;
                    }
                } else {
                    r = grey >> 16 & 0xff;
                    g = grey >> 8 & 0xff;
                    b = grey & 0xff;
                    temp = r | g | b;
                    buf_1[m * width + n] = (byte) (temp > 0 ? 0 : deepPixel);
                }
            }
        }
        bytefromByte(buf, buf_1, width, height, size_width);
    }

    // 将8个像素值压缩为一个字节，第一个像素在最高位
    private static byte packBits(byte b[]) {
        // The first pixel goes to the most significant bit. Pixels {1,0,0,0,0,0,0,1} give 0x81.
        byte rt = 0;
        for (int i = 0; i < 8; i++) {
            rt |= ((b[i] == 0) ? 0 : (0x80 >> i));
        }
        return rt;
    }

    private static void bytefromByte(byte[] buf, byte args[], int width,
                                     int height, int size_width) {
        // Every row starts on a new byte, so the spare bits at the end of a row are always zero,
        // and rows never share a byte.
        int i = 0, m = 0, q = 0;
        byte[] temp = new byte[width];
        byte[] temp1 = new byte[8];
        byte[] rtbyte = null;
        int len_rtbyte = height * size_width;
        rtbyte = new byte[len_rtbyte];
        for (int j = 0; j < height; j++) {
            System.arraycopy(args, j * width, temp, 0, width);
            for (i = 0; i < width / 8; i++) {
                System.arraycopy(temp, i << 3, temp1, 0, 8);
                rtbyte[q] = packBits(temp1);
                q++;
            }
            // The trailing bits of temp1 are cleared before the partial copy, so data left over
            // from the previous full group cannot leak into the last byte of the row.
            if ((width % 8) != 0) {
                for (m = (width % 8); m < 8; m++)
                    temp1[m] = 0;
                System.arraycopy(temp, i << 3, temp1, 0, width % 8);
                rtbyte[q] = packBits(temp1);
                q++;
            }
        }
        // buf must hold at least height * size_width bytes, otherwise the copy throws.
        System.arraycopy(rtbyte, 0, buf, 0, q);
    }


    /**
     * 压缩图像，宽度超过384时等比缩放到384
     */
    public Bitmap compMat(Bitmap bitmap){
        // Images 384 pixels wide or narrower are returned unchanged. Wider ones are scaled evenly
        // so that aspect ratio is kept. 768x100 becomes 384x50.
        if (bitmap.getWidth() <= 384) {
            return bitmap;
        }
        float scaleWidth = 384.0F / (float)bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleWidth);
        Bitmap bitmapTest = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmapTest;
    }


    /**
     * 将彩色图转换为黑白图
     *
     * @param bmp 位图
     * @return 返回转换好的位图
     */
    public static Bitmap convertToBlackWhite(Bitmap bmp) {
        // The average of red, green and blue is split at 127. The result is stored as 0 or 255 in
        // the pixel int, which reads as black or as a pure blue component rather than white.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组

        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];

                int red = ((grey & 0x00FF0000) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);

                grey = (red + green + blue) / 3;
                grey = grey > 127 ? 255 : 0;

                pixels[width * i + j] = grey;
            }
        }
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBmp;
    }




}
