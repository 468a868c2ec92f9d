/*
 * Supplies the wallpaper's stage to the shared stage controller. createStage builds a YoStage from
 * the engine's stage model, surface stage and sound controller, and hooks up the session's sensor
 * source. applyStageOptions later sets parallax from the wallpaper setting.
 */
package yo.wallpaper.view;

import rs.lib.AppUtils;

import yo.host.theme.YoStageController;
import yo.lib.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WallpaperStageController extends YoStageController {
	private Wallpaper.WallpaperEngine wallpaper;

	public WallpaperStageController(Wallpaper.WallpaperEngine wallpaper) {
		this.wallpaper = wallpaper;
	}
	
	@Override
	protected YoStage createStage() {
		YoStage stage = new YoStage(wallpaper.getWallpaperModel().getStageModel(), wallpaper.getWallpaperView().getSurface().stage, wallpaper.getSoundController());
		stage.name = "YoStage Wallpaper";
		stage.getModel().name = "YoStage Wallpaper";
		stage.getModel().clipDir = "clip";
		stage.getStageModel().appRole = 4;
		// The starting parallax follows platform support only; applyStageOptions replaces it with
		// the user setting.
		stage.setParallaxEnabled(!AppUtils.parallaxUnsupported);
		this.setSensorSource(wallpaper.getWallpaperSession().getSensorSource());
		this.stage = stage;
		return stage;
	}
	
	@Override
	protected void applyStageOptions() {
		boolean enabled = WallpaperSettings.isParallaxEnabled();
		this.stage.setParallaxEnabled(enabled);
	}
}
