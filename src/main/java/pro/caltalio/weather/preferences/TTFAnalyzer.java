package pro.caltalio.weather.preferences;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the family name (name table, nameID 1) of a TrueType or OpenType font file.
 */
public class TTFAnalyzer {
    private static final int SFNT_TRUETYPE = 0x00010000;
    private static final int SFNT_OTTO = 0x4F54544F;   // "OTTO", CFF outlines
    private static final int SFNT_TRUE = 0x74727565;   // "true", Apple TrueType
    private static final int TAG_NAME = 0x6E616D65;    // "name"

    /**
     * Returns null when the file is not a TrueType/OpenType font, cannot be read, or has no
     * family name.
     */
    public String getTtfFontName(String fontFilename) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(fontFilename, "r");
            int version = file.readInt();
            if (version != SFNT_TRUETYPE && version != SFNT_OTTO && version != SFNT_TRUE)
                return null;
            int numTables = file.readUnsignedShort();
            file.skipBytes(6);
            // Table records: tag, checksum, offset, length (4 bytes each).
            for (int i = 0; i < numTables; i++) {
                int tag = file.readInt();
                file.skipBytes(4);
                long offset = file.readInt() & 0xFFFFFFFFL;
                file.skipBytes(4);
                if (tag == TAG_NAME)
                    return readFamilyName(file, offset);
            }
        } catch (IOException e) {
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Unicode (0) and Windows (3) platform names are UTF-16BE and win; a Macintosh (1) name is
     * 8-bit and used only when there is no other.
     */
    private String readFamilyName(RandomAccessFile file, long table) throws IOException {
        file.seek(table + 2);
        int count = file.readUnsignedShort();
        long storage = table + file.readUnsignedShort();
        String macName = null;
        for (int i = 0; i < count; i++) {
            // Name records: platformID, encodingID, languageID, nameID, length, offset.
            file.seek(table + 6 + i * 12);
            int platform = file.readUnsignedShort();
            file.skipBytes(4);
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if (nameId != 1 || (platform == 1 && macName != null))
                continue;
            byte[] bytes = new byte[length];
            file.seek(storage + offset);
            file.readFully(bytes);
            if (platform == 0 || platform == 3)
                return new String(bytes, "UTF-16BE");
            if (platform == 1)
                macName = new String(bytes, "ISO-8859-1");
        }
        return macName;
    }
}
