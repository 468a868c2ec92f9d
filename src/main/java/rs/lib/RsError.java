package rs.lib;

public class RsError extends Exception {
	private String myId;

	public RsError(String id, String message) {
		super(message);
		myId = id;
	}

	public RsError(Exception cause) {
		// Takes the cause's message, which may be null. The id is "error".
		super(cause.getMessage(), cause);
		myId = "error";
	}

	public String getId() {
		return myId;
	}

	public String getCode() {
		return getId();
	}

	private String myDetails;

	public RsError(Exception cause, String message) {
		super(message, cause);
		myId = "error";
	}

	/**
	 * What the developer needs to know of the error, beyond the message shown to the user.
	 */
	public void setDetails(String value) {
		myDetails = value;
	}

	@Override
	public String toString() {
		String s = super.toString();
		// Details are added only when set.
		return myDetails == null ? s : s + ", details: " + myDetails;
	}
}
