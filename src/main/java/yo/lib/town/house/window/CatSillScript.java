/*
 * Shows a cat on a sill: on start it is placed at a random x and added to the parent, then ticks
 * slide it from y1 to y2 over inTime, hold it for a random delay, slide it back over outTime and
 * finish. setMc must come before start.
 */
package yo.lib.town.house.window;

import rs.lib.Range;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.script.Script;
import rs.lib.ui2.DisplayUtil;
import rs.lib.util.RandomUtil;

public class CatSillScript extends Script {
	private static String[] tapSoundNames = new String[] { "cat-01" };
	private Container myParent;
	private DisplayObject myMc;

	public Range DELAY_RANGE = new Range(2000, 60000);
	public float left = 0;
	public float right = 100;
	public float inTime = 100;
	public float outTime = 100;
	private float delayTime = 0;
	public float y1 = 0;
	public float y2 = 0;
	private float myTime = 0;
	public String tapSoundName = null;

	
	public CatSillScript(Container container) {
		myParent = container;
	}
	
	@Override
	protected void doStart() {
		myTime = 0;
		tapSoundName = RandomUtil.pick(tapSoundNames);
		delayTime = RandomUtil.randomInRange(DELAY_RANGE);
		// A quarter-width inset keeps the cat mostly within left..right.
		float x1 = left + DisplayUtil.getWidth(myMc) / 4;
		float x2 = right - DisplayUtil.getWidth(myMc) / 4;
		myMc.setX(RandomUtil.randomFloat(x1, x2));
		myMc.setY(y1);
		myParent.addChild(myMc);
	}
	
	@Override
	protected void doFinish() {
		if (!myParent.isDisposed()) myParent.removeChild(myMc);
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
		super.doPlay(isPlay);
	}
	
	@Override
	protected void doTick(float dt) {
		myTime += dt;
		// With inTime 100 and myTime 50, t is -50, r is 0.5 and y sits halfway from y1 to y2.
		float t  = myTime - inTime;
		if (t < 0) {
			float r = 1 + t / inTime;
			myMc.setY(y1 + (y2 - y1)* r);
			return;
		}
		t -= delayTime;
		if (t < 0) {
			myMc.setY(y2);
			return;
		}
		t -= outTime;
		if (t < 0) {
			float r = 1 + t / outTime;
			myMc.setY(y2 + (y1 - y2)* r);
			return;
		}
		finish();
	}

	public void setMc(DisplayObject mc) {
		myMc = mc;
	}
	
	public DisplayObject getMc() {
		return myMc;
	}

}
