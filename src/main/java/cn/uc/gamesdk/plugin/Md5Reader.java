/*
 * Parses a text file of name and md5 pairs, one per line, into a map; an IOException is logged and
 * the pairs read before it are still returned.
 */
package cn.uc.gamesdk.plugin;

import cn.uc.gamesdk.sa.logs.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an md5 file ("pm"): one "file-name md5" pair per line.
 */
public class Md5Reader {

  public static Map<String, String> read(File file) {
    Map<String, String> md5s = new HashMap<String, String>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.trim().split("\\s+");
        // Lines with other than two fields, such as blank ones, are skipped, and a repeated name
        // keeps its last md5.
        if (fields.length == 2) {
          md5s.put(fields[0], fields[1]);
        }
      }
    } catch (IOException e) {
      Logger.log("Md5Reader", "read", "INNER", file.getPath(), e, 2);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
    return md5s;
  }
}
