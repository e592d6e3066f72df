/*
 * Parses a key=value text resource into one shared table on the first lookup and answers every
 * later lookup from that table. Loading reads the whole stream into memory, decodes it as UTF-8,
 * then cuts it into lines before splitting each one.
 */
import java.io.InputStream;
import java.util.Hashtable;

// 文本表，从 /strings.txt（UTF-8，每行 key=value）读取游戏文本，只读取一次
public final class StringTable {

    private static Hashtable table = null;

    // 返回 key 对应的文本；资源中没有该 key 时返回 key 本身
    public static String lookup(String key) {
        // load returns a table even after an error, so a failed or partial read is kept and never
        // retried.
        if (table == null) {
            table = load("/strings.txt");
        }
        String value = (String) table.get(key);
        return value == null ? key : value;
    }

    private static Hashtable load(String path) {
        Hashtable result = new Hashtable();
        try {
            InputStream in = StringTable.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' and lines whose key would be empty, and trim also
                // removes a '\r' left before each '\n'.
                if (eq > 0) {
                    result.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                start = end + 1;
            }
        } catch (Exception e) {
            System.out.println("load text error: " + e);
        }
        return result;
    }
}
