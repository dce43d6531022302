package app.maps;

/**
 * The beacon replacements of a site, as the beacon screens ask them: ReplacedLabelCheck holds them.
 */
public interface MapConfig {

	boolean isReplaced(String label);
}
