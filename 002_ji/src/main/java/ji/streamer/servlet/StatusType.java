/*
 * Status kinds, each mapped to the lowercase identifier that getTypeId returns.
 */
package ji.streamer.servlet;

public enum StatusType {
	ERROR ("error"),
	COMPLETE ("complete"),
	WORKING ("working"),
	CANCELLED ("cancelled");
	private String type;
	private StatusType (String type) {
		this.type = type;
	}
	public String getTypeId () {
		return type;
	}
}
