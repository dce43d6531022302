/*
 * Map layer whose size, rotation and conversions between pixel and geographical positions all come
 * from a WorldFileGeoreference, and whose identifier joins the source node key with a suffix. The
 * georeference must be set through setGeoreference before any of those calls, since the field
 * starts out null.
 */
package app.maps;

import app.beacon.LevelNode;

/**
 * Map layer whose transforms between pixels and geographical positions
 * are delegated to a {@link WorldFileGeoreference}.
 */
public class CalibratedMapLayer extends GeoReferencedItem {
	private String pathSuffix;

	public CalibratedMapLayer(LevelNode source, String imageFullPath, long timeToLiveMillis, String pathSuffix) {
		super(source, imageFullPath, timeToLiveMillis);
		this.pathSuffix = pathSuffix;
	}

	@Override
	public int getPixelX() {
		// Returns the georeference width in pixels, and getPixelY below likewise returns its
		// height.
		return georeference.getWidth();
	}

	@Override
	public int getPixelY() {
		return georeference.getHeight();
	}

	public String getResourcePath() {
		return getIdentifier();
	}

	public String getIdentifier() {
		return source.toKey() + pathSuffix;
	}

	@Override
	public void pixelToGeo(final float xPix, final float yPix, final double[] geoPos) {
		georeference.transformPoint(xPix, yPix, geoPos);
	}

	public WorldFileGeoreference getGeoreference() {
		return georeference;
	}

	public void setGeoreference(final WorldFileGeoreference georeference) {
		this.georeference = georeference;
	}

	@Override
	public void geoToPixel(double latitude, double longitude, float[] result) {
		georeference.geoToPixel(latitude, longitude, result);
	}

	@Override
	public float getOffset() {
		// Rotation in degrees, as computed by the georeference from its corner positions.
		return georeference.getRotation();
	}

	private WorldFileGeoreference georeference;

}
