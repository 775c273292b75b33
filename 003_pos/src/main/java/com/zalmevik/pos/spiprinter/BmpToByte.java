/*
 * Prepares Android bitmaps for printing as 1-bit rows. compMat shrinks images wider than 384
 * pixels to 384 wide, keeping the aspect ratio. convertToBlackWhite thresholds colours to black or
 * white. bmpWriteBuf reduces each pixel to 0 or 1 and packs every row into whole bytes with the
 * leftmost pixel in the high bit. bytefromByte does the same packing from an array of pixel values
 * that are already 0 or 1.
 */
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
        int i,j;
        boolean isBlackWhite = reverse;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] tmpRgb = new int[width * height];
        byte[] rgb = new byte[width * height];
        bitmap.getPixels(tmpRgb, 0, width, 0, 0, width, height);
        int alpha;
        for(i = 0; i < height; i++) {
            for(j = 0; j < width; j++) {
                alpha = tmpRgb[i*width+j];
                if(isBlackWhite == false) {// 原始二值化算法
                    // The test uses the whole ARGB word, alpha included, so every pixel except
                    // 0x00000000 becomes 1.
                    rgb[i*width+j] = (byte) ((alpha) != 0x0 ? 1 : 0);//透明的就算他是白点(这个不太好)
                }
                else {//黑浓白淡算法
                    int red =(alpha>>16) & 0xff;
                    int green =(alpha>>8) & 0xff;
                    int blue = alpha & 0xff;
                    // The OR is zero only when red, green and blue are all 0, so only pure black
                    // (of any alpha) becomes 1. For example, 0xFF010000 gives 0.
                    int delt = red | blue | green;
                    rgb[i*width+j] = (byte) (delt>0 ? 0 : 1);
                }
            }
        }

        // 每行按8个点打包成一个字节
        int k=0;

        byte[] g = new byte[width];
        byte[] bitColor = new byte[8];
        // Bytes per row are rounded up. A width of 10 needs 2 bytes per row.
        byte[] tmp= new byte[height * (width % 8 == 0 ? width / 8 : width / 8 + 1)];

        for (i = 0; i < height; i++) {
            System.arraycopy(rgb, i*width, g, 0, width);

            for(j=0;j<width/8;j++){
                System.arraycopy(g, j<<3, bitColor, 0,8);
                tmp[k] = packBits(bitColor);
                k++;
            }
            // For the leftover width%8 pixels, the unused slots are zeroed first, so the padding
            // bits come out 0. With width 10, j ends at 1, g[8..9] fill bitColor[0..1], and the
            // rest stays 0.
            if(width%8!=0){
                for(int n=width%8;n<8;n++){
                    bitColor[n]=0;
                }
                System.arraycopy(g, j<<3, bitColor, 0,width%8);

                tmp[k]= packBits(bitColor);

                k++;
            }

        }
        // k ends at height × ceil(width/8). If buf is shorter than that, arraycopy throws.
        System.arraycopy(tmp, 0, buf, 0, k);
    }

    // 将8个像素值压缩为一个字节，第一个像素在最高位
    private static byte packBits(byte[] buf) {
        byte ret=0;
        for(int i=0;i<8;i++){
            if(buf[i]!=0){
                // 0x80 >> i puts pixel 0 at bit 7. For example, pixels 1,0,1,0,0,0,0,0 pack to
                // 0xA0.
                ret |=  0x80 >> i;
            }
        }
        return ret;
    }

    /**
     * args holds width × height values in row-major order. size_width is the number of output
     * bytes per row and must be at least ceil(width/8), or writes into rtbyte run past its end.
     */
    private static void bytefromByte(byte[] buf, byte args[], int width,
                                     int height, int size_width) {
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
            if ((width % 8) != 0) {
                for (m = (width % 8); m < 8; m++)
                    temp1[m] = 0;
                System.arraycopy(temp, i << 3, temp1, 0, width % 8);
                rtbyte[q] = packBits(temp1);
                q++;
            }
        }
        System.arraycopy(rtbyte, 0, buf, 0, q);
    }


    /**
     * 压缩图像，宽度超过384时等比缩放到384
     */
    public Bitmap compMat(Bitmap bitmap){

        Bitmap mBitmap;
        int Width = 0;
        Width = bitmap.getWidth();

        if (Width > 384)
        {
            // The same factor is applied to both axes. For example, width 768 gives 0.5, so a
            // 768×400 image becomes 384×200.
            float scale=(float)384/Width;

            Matrix matrix = new Matrix();
            matrix.setScale(scale,scale);
            mBitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            return mBitmap;
        }
        return bitmap;
    }


    /**
     * 将彩色图转换为黑白图
     *
     * @param bmp 位图
     * @return 返回转换好的位图
     */
    public static Bitmap convertToBlackWhite(Bitmap bmp) {
        // The average of red, green and blue is split at 127: opaque black or opaque white.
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

                // Alpha is ignored. For example, (200,100,30) averages to 110, which becomes
                // black.
                grey = (red + green + blue) / 3;
                grey = grey > 127 ? 255 : 0;

                pixels[width * i + j] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
            }
        }
        // RGB_565 keeps no alpha, and pure black and pure white are represented exactly.
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBmp;
    }




}
