package app.maps;

import app.beacon.Floor;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.LogHelper;
import app.json.UrlHelper;
import api.ApiProvider;

import f8.c0_2;

import java.io.IOException;
import java.util.List;

public class BuildingCoverageDownload extends SyncItem{
	private Survey owner;
	private app.beacon.RouteNetwork pack;
	
	public BuildingCoverageDownload(app.beacon.RouteNetwork pack, Survey owner, long lastSync) {
		super(pack.getId(), lastSync);
		this.pack=pack;
		this.owner=owner;
	}

	/**
	 * Always disabled, whatever the other overrides do.
	 */
	@Override public boolean isEnabled() {
		return false;
	}
	@Override
	protected String downloadToLocal() {
		String result= null;
		// clear the previous download
		app.json.FileUtils.deleteRecursive(getLocalPath());
			c0_2 resp= ApiProvider.getInstance().getClient().downloadFile(getUrl(),
				getLocalPath(), null);
		if (resp !=null && resp.m()) {
			resp.close();
			result= "success";
		} else {
			if (resp!=null) {
				resp.close();
			}
		}
		return result;
	}
	@Override
	public String getUrl() {
		return UrlHelper.floorCoveragesUrl(pack.getId());
	}

	@Override
	public void prepare() {
		try {
			// Each floor is attached to the level whose id equals its floor number. A read failure
			// is logged and adds nothing.
			for (Floor floor : (List<Floor>) JsonHelper.parseBuildingCoverage(FileUtils.readFile(getLocalPath()))
					) {
				pack.findLevelById(floor.getFloorNumber()).addFloor(floor);
			}
		} catch (IOException e) {
			LogHelper.logError(getClass().getSimpleName(), "Cannot load building coverage");
		}
	}

	public int getPackId() {
		return pack.getId();
	}

	public Survey getOwner() {
		return owner;
	}
}
