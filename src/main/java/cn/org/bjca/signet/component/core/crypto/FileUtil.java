package cn.org.bjca.signet.component.core.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    public static void writeBytesToFile(byte[] content, String path) throws IOException { //用byte数组写文件
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            fos = new FileOutputStream(file.getCanonicalPath());
            fos.write(content);
            fos.flush();
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fos != null) fos.close();
        }
    }
}
