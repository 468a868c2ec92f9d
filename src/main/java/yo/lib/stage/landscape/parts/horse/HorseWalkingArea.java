package yo.lib.stage.landscape.parts.horse;

/**
 * Where a horse may walk, between two borders in vector units; a side with an entrance lets it
 * come and go there, a closed side turns it round.
 */
public class HorseWalkingArea {
	/**
	 * The borders are in vector units and mark the ends of the horse's walk.
	 */
	public float leftBorder;
	public float rightBorder;
	public boolean leftEntrance;
	public boolean rightEntrance;

	public HorseWalkingArea(float leftBorder, float rightBorder, boolean leftEntrance, boolean rightEntrance) {
		this.leftBorder = leftBorder;
		this.rightBorder = rightBorder;
		this.leftEntrance = leftEntrance;
		this.rightEntrance = rightEntrance;
	}
}
