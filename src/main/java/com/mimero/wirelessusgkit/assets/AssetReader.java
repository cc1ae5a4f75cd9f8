/*
 * Reads a whole asset file as text for configuration use, decoding it with the platform default
 * charset.
 */
package com.mimero.wirelessusgkit.assets;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 读取assets中配置文件工具类
 */
public class AssetReader {
    public static String readAsset(Context context, String file) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream configInputStream = context.getResources().getAssets().open(file);
            InputStreamReader inputStreamReader = new InputStreamReader(configInputStream);
            BufferedReader bfReader = new BufferedReader(inputStreamReader);
            String line;
            // readLine drops line terminators and the lines are appended without a separator, so
            // "a\nb" becomes "ab".
            while ((line = bfReader.readLine()) != null) {
                sb.append(line);
            }
            // 关闭资源
            bfReader.close();
            inputStreamReader.close();
            configInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException the stack trace is printed and whatever was read so far is returned; a
        // missing file yields an empty string.
        return sb.toString();
    }
}
