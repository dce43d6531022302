package app.maps;

/**
 * What a NAO app sync needs of the survey it belongs to: its id, which keys the stored times.
 */
public interface SyncConfig {

	int getId();
}
