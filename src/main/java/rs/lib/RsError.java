package rs.lib;

public class RsError extends Exception {
	private String myId;

	public RsError(String id, String message) {
		super(message);
		myId = id;
	}

	public RsError(Exception cause) {
		super(cause.getMessage(), cause);
		myId = "error";
	}

	public String getId() {
		return myId;
	}

	public String getCode() {
		return getId();
	}
}
