package yo.app;

/**
 * What a tap on the scene does, where no control is: onTap runs.
 */
public class TapController {
	/**
	 * Public, so the action can be swapped after construction.
	 */
	public Runnable onTap;

	public TapController(Runnable onTap) {
		this.onTap = onTap;
	}
}
