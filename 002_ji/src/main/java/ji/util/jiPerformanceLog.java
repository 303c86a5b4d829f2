package ji.util;

import valritor.logging.jiLogManager;

/**
 * Timings and facts of the last page shown (network, display, input), written to the log on
 * request.
 */
public class jiPerformanceLog
{
	public double bytesPerSecond;
	public long startNetTime;
	public long totalNetTime;
	public long totalTimeNetToDisplay;
	public long loadImageHeaderToDisplayTime;
	public long lastMouseDownTime;
	public long lastMouseUpTime;
	public long timeSincelastMouseDownTime;
	public long timeSincelastMouseUpTime;
	public long maxFilePointer;
	public long fileLength;
	public long networkLength;
	public String mimeType;
	public String format;
	public String filterId;
	public String timeType;
	public int pixelDepth;
	public int width;
	public int height;
	public double xResolution;
	public double yResolution;
	public int pageNum;
	public int rotation;
	public double zoom;
	public int xScroll;
	public int yScroll;

	/** Writes the recorded values to the log of the given context. */
	public void outputLog(String name)
	{
		// Everything goes on one log line. Unset strings appear as "null" and unset numbers as 0.
		StringBuilder sb = new StringBuilder("Performance:");
		sb.append(" page=").append(pageNum);
		sb.append(" mime=").append(mimeType);
		sb.append(" format=").append(format);
		sb.append(" filter=").append(filterId);
		// Written as width x height x depth, for example "size=800x600x24"; resolution is written
		// x/y.
		sb.append(" size=").append(width).append('x').append(height).append('x').append(pixelDepth);
		sb.append(" res=").append(xResolution).append('/').append(yResolution);
		sb.append(" fileLength=").append(fileLength);
		sb.append(" networkLength=").append(networkLength);
		sb.append(" maxFilePointer=").append(maxFilePointer);
		sb.append(" netStart=").append(startNetTime);
		sb.append(" netTotal=").append(totalNetTime);
		sb.append(" netToDisplay=").append(totalTimeNetToDisplay);
		sb.append(" headerToDisplay=").append(loadImageHeaderToDisplayTime);
		sb.append(" bytesPerSecond=").append(bytesPerSecond);
		sb.append(" sinceMouseDown=").append(timeSincelastMouseDownTime);
		sb.append(" sinceMouseUp=").append(timeSincelastMouseUpTime);
		sb.append(" zoom=").append(zoom);
		sb.append(" rotation=").append(rotation);
		sb.append(" scroll=").append(xScroll).append('/').append(yScroll);
		sb.append(" time=").append(timeType);
		// The name is passed to the log as the context id.
		jiLogManager.logText(name, sb.toString());
	}
}
