package app.maps;

import app.json.GeoMath;
import app.json.LogHelper;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Georeference read from an XML world file: transforms between pixels of a
 * map layer and geographical positions.
 */
public class WorldFileGeoreference extends SessionReset {
    // Inverse matrix: geographical position to pixels
    private double inverseLonX = 0, inverseLatX = 0, inverseLonY = 0, inverseLatY = 0, inverseOffsetX = 0, inverseOffsetY = 0;
    // Direct matrix: pixels to geographical position
    private double matrixXLon = 0, matrixYLon = 0, matrixXLat = 0, matrixYLat = 0, matrixOffsetLon = 0, matrixOffsetLat = 0;
    private GeoReferencedItem layer;
	private float rotation = 0;
	private int width;
	private int height;

	/**
	 * Width and height set the pixel corners that computeRotation measures. The id and time to
	 * live come from the layer.
	 */
	public WorldFileGeoreference(GeoReferencedItem layer, long timeToLive, int width, int height) {
        super(layer.getIndex(), timeToLive);
        this.layer = layer;
		this.width = width;
		this.height = height;
	}

	public GeoReferencedItem getLayer() {
        return layer;
    }

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
     * Transforms a pixel position on the map to a geographical position.
     * @param xPix x in pixels
     * @param yPix y in pixels
     * @param geoPos : Pass along array to avoid re-allocation.
     *                It receives the longitude, the latitude and a third value
     *                taken from the layer's source.
     */
    public void transformPoint(float xPix, float yPix, double[] geoPos) {
        // Direct affine transform. With XLon 0.001, YLon 0 and OffsetLon 2.0, the pixel x 100 maps
        // to longitude 2.1.
        geoPos[0] = matrixXLon * xPix + matrixYLon * yPix + matrixOffsetLon;
        geoPos[1] = matrixXLat * xPix + matrixYLat * yPix + matrixOffsetLat;
        // The third value is the total cost of the layer's source, not an altitude computed from
        // the matrix.
        geoPos[2] = layer.getSource().getTotalCost();
    }


	/**
	 * If parsing fails, the error is only printed, and the matrices and rotation keep their
	 * previous values.
	 */
	@Override
	public void load() {
            try {
                // Namespace aware, so that the handler gets the element and attribute local names.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser xmlParser = factory.newSAXParser();
                WorldFileHandler fileHandler = new WorldFileHandler();
                xmlParser.parse(new File(getFilePath()), fileHandler);

                inverseLonX = fileHandler.inverseLonX;
                inverseLatX = fileHandler.inverseLatX;
                inverseLonY = fileHandler.inverseLonY;
                inverseLatY = fileHandler.inverseLatY;

                inverseOffsetX = fileHandler.inverseOffsetX;
                inverseOffsetY = fileHandler.inverseOffsetY;

                matrixXLon = fileHandler.matrixXLon;
                matrixYLon = fileHandler.matrixYLon;
                matrixXLat = fileHandler.matrixXLat;
                matrixYLat = fileHandler.matrixYLat;

                matrixOffsetLon = fileHandler.matrixOffsetLon;
                matrixOffsetLat = fileHandler.matrixOffsetLat;

                // Must come after the direct matrix is copied, because rotation is measured with
                // transformPoint.
                computeRotation();

            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }

	}

	/**
	 * Converts geographical coordinates in the map into offsets in pixels.
	 * @param latitude : Latitude in degrees north of the position
	 * @param longitude : Longitude in degrees east of the position
	 * @param mapLayerPixelOffsets should be an array of size 2 to avoid allocations. This will fill it with the result of the operation
	 */
	public void geoToPixel(double latitude, double longitude, float[] mapLayerPixelOffsets) {
		// The inverseLon* coefficients multiply longitude and the inverseLat* ones multiply
		// latitude. Keep that pairing in step with how the file attributes are read.
		mapLayerPixelOffsets[0] = (float) (inverseLonX * longitude + inverseLatX * latitude + inverseOffsetX);
		mapLayerPixelOffsets[1] = (float) (inverseLonY * longitude + inverseLatY * latitude + inverseOffsetY);
	}

	/**
	 * Recomputes rotation from the direct matrix and the pixel size; load calls it after copying
	 * the matrices.
	 */
	public void computeRotation() {
		final double[] topLeft = new double[3], topRight = new double[3],
			bottomLeft = new double[3], bottomRight = new double[3];
		// Pixel y grows downward, so (0, height) is the bottom-left corner.
		transformPoint(0, 0, topLeft);
		transformPoint(width, 0, topRight);
		transformPoint(0, height, bottomLeft);
		transformPoint(width, height, bottomRight);

		// Bearing from the bottom-left corner to the top-left corner.
		final double bottomLon = GeoMath.toRadians(bottomLeft[0]);
		final double bottomLat = GeoMath.toRadians(bottomLeft[1]);
		final double topLon = GeoMath.toRadians(topLeft[0]);
		final double topLat = GeoMath.toRadians(topLeft[1]);
		final double deltaLon = topLon - bottomLon;
		// The result runs from -180 to 180 degrees. When the top-left corner lies due north of the
		// bottom-left one, deltaLon is 0 and the rotation is 0.
		rotation = GeoMath.toDegrees(Math.atan2(Math.sin(deltaLon) * Math.cos(topLat),
			Math.cos(bottomLat) * Math.sin(topLat) - Math.sin(bottomLat) * Math.cos(topLat) * Math.cos(deltaLon)));
	}

	public String getWorldFileName() {
        // The world file is named after the source key, for example "<key>.xml".
        return layer.getSource().toKey() + ".xml";
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Reads the direct and inverse matrices of a world file.
     */
    private class WorldFileHandler extends DefaultHandler {


		// Inverse matrix: geographical position to pixels
        public double inverseLonX = 0, inverseLatX = 0, inverseLonY = 0, inverseLatY = 0, inverseOffsetX = 0, inverseOffsetY = 0;
        // Direct matrix: pixels to geographical position
        public double matrixXLon = 0, matrixYLon = 0, matrixXLat = 0, matrixYLat = 0, matrixOffsetLon = 0, matrixOffsetLat = 0;

        /**
         * {@inheritDoc}
         */
        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) {
            try {
                if (localName.equalsIgnoreCase("Matrix")) {
                    // A bad value stops the element part way through, so the fields parsed before
                    // it keep their new values and the rest keep their old ones.
                    matrixXLon = Double.parseDouble(attributes.getValue(uri, "XLon"));
                    matrixYLon = Double.parseDouble(attributes.getValue(uri, "YLon"));
                    matrixXLat = Double.parseDouble(attributes.getValue(uri, "XLat"));
                    matrixYLat = Double.parseDouble(attributes.getValue(uri, "YLat"));
                    matrixOffsetLon = Double.parseDouble(attributes.getValue(uri, "OffsetLon"));
                    matrixOffsetLat = Double.parseDouble(attributes.getValue(uri, "OffsetLat"));
                }
                else if (localName.equalsIgnoreCase("Inv_matrix")) {
                    inverseLonX = Double.parseDouble(attributes.getValue(uri, "LonX"));
                    inverseLonY = Double.parseDouble(attributes.getValue(uri, "LonY"));
                    inverseLatX = Double.parseDouble(attributes.getValue(uri, "LatX"));
                    inverseLatY = Double.parseDouble(attributes.getValue(uri, "LatY"));
                    inverseOffsetX = Double.parseDouble(attributes.getValue(uri, "OffsetX"));
                    inverseOffsetY = Double.parseDouble(attributes.getValue(uri, "OffsetY"));
                }
                else {
                    LogHelper.logWarning(getClass().getName(), "Unexpected contents in world file! " + localName);
                }
            } catch (NumberFormatException e) {
                // Labels the error as direct or inverse based on the element name.
                LogHelper.logError(getClass().getName(), "Error parsing map " + (localName.equalsIgnoreCase("Matrix")?"direct":"inverse") + " matrix: " + e.getMessage());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void characters(char ch[], int start, int length) {
        }
    }
}
