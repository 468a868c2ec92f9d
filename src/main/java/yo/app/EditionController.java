package yo.app;

/**
 * The main screen's editing of its scene; nothing starts it here, so it is not editing.
 */
public class EditionController {
	/**
	 * Never set to true here, so isEditing always answers false.
	 */
	private boolean myIsEditing = false;

	public boolean isEditing() {
		return myIsEditing;
	}
}
