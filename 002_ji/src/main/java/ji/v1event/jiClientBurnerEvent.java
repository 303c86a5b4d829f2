package ji.v1event;

/**
 * Progress of a burn (redaction) run: a status text and the progress in percent.
 */
public class jiClientBurnerEvent extends java.util.EventObject {

	private final String status;
	private final int progress;

	public jiClientBurnerEvent(Object source, String status, int progress) {
		super(source);
		this.status = status;
		// The progress is stored as given; nothing keeps it within 0 to 100.
		this.progress = progress;
	}

	public final String getStatus() {
		return status;
	}

	public final int getProgress() {
		return progress;
	}

	@Override
	public String toString() {
		return "jiClientBurnerEvent(" + progress + "," + status + ")";
	}
}
