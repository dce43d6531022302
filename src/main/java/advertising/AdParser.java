package advertising;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Splits a BLE advertisement (advertising data plus scan response) into its AD structures:
 * a length byte, then that many bytes made of the type byte and the data. Parsing stops at a
 * zero length (the padding of the payload) or where a structure would run past the end.
 */
public class AdParser {

    public static AdStructureList parse(byte[] bytes) {
        AdStructureList list = new AdStructureList();
        int i = 0;
        while (bytes != null && i < bytes.length) {
            int length = bytes[i] & 0xFF;
            if (length == 0 || i + 1 + length > bytes.length) {
                break;
            }
            int type = bytes[i + 1] & 0xFF;
            list.add(new AdStructure(type, Arrays.copyOfRange(bytes, i + 2, i + 1 + length)));
            i += 1 + length;
        }
        return list;
    }

    public static AdStructure findFirst(AdStructureList list, int adType) {
        for (AdStructure structure : list) {
            if (structure.getType() == adType) {
                return structure;
            }
        }
        return null;
    }

    public static Collection<AdStructure> findAll(AdStructureList list, int adType) {
        Collection<AdStructure> found = new ArrayList<>();
        for (AdStructure structure : list) {
            if (structure.getType() == adType) {
                found.add(structure);
            }
        }
        return found;
    }
}
