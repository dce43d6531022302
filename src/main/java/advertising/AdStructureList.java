/*
 * Holds the AD structures AdParser.parse returns, in payload order.
 */
package advertising;

import java.util.ArrayList;

public class AdStructureList extends ArrayList<AdStructure> {
}
