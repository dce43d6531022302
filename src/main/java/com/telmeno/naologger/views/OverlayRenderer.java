/*
 * Declares what an overlay renderer must implement to receive selection, vertex, matrix and
 * level-transform input, and to report whether it is enabled.
 */
package com.telmeno.naologger.views;

import app.beacon.LevelNode;
import app.beacon.PositionFix;

public interface OverlayRenderer {
    void onSelect(PositionFix positionFix);

    void setVertices(float[] vertices, boolean flag);

    void applyTransform(LevelNode levelNode, float[] rotate3);

    public void setMatrix(float[] matrix);

    boolean isEnabled();

}
