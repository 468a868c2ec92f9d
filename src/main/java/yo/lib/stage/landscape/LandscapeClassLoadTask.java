/*
 * Creates the landscape object for an id. It looks up the landscape info and the class it names,
 * then either reuses the stage's stub landscape for sky landscapes or builds a new instance,
 * initializes it and runs its preload task as a child. If the task ends cancelled, a newly built
 * landscape is disposed and the result cleared.
 */
package yo.lib.stage.landscape;

import rs.lib.RsError;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
    private String myLandscapeId;

    public LandscapeClassLoadTask(final YoStage yostage, final String landscapeId) {
        super(yostage, landscapeId);
        this.myLandscapeId = landscapeId;
        this.myName = "LandscapeClassLoadTask, landscapeId=" + landscapeId;
    }

    @Override
    protected void doInit() {
        super.doInit();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(this.myLandscapeId);
        if (info == null) {
            this.errorFinish(new RsError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + this.myLandscapeId));
            return;
        }
        Class<Landscape> landscapeClass = info.getLandscapeClass();
        // The stub belongs to the stage, so no instance is created and no preload is added.
        if (landscapeClass.equals(SkyLandscape.class)) {
            this.landscape = this.myYoStage.getStubLandscape();
            return;
        }
        try {
            // Needs an accessible no-argument constructor; failure ends the task with an error and
            // then rethrows.
            this.landscape = landscapeClass.newInstance();
        }
        catch (InstantiationException e) {
            this.errorFinish(new RsError(e));
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            this.errorFinish(new RsError(e));
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        this.landscape.init(this.myYoStage, info);
        this.add(this.landscape.createPreloadTask(this.myYoStage), false);
    }

    @Override
    protected void doFinish(final TaskEvent e) {
        super.doFinish(e);
        if (this.isCancelled()) {
            // The stub is left alone since the stage owns it.
            if (this.landscape != this.myYoStage.getStubLandscape()) {
                this.landscape.dispose();
            }
            this.landscape = null;
        }
    }
}
