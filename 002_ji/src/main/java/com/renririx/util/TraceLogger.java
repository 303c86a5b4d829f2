/*
 * Static trace helpers give each message a prefix and a fixed level and pass both to WriteLine:
 * Error and Simple use 1, Warning 2, Info 3, Debug 4 and DebugInternal 5. A null or empty format
 * returns before any text is built. _logLevel is shared by all callers, defaults to 3, and is the
 * threshold WriteLine compares against.
 */
package com.renririx.util;

public final class TraceLogger {
	
	public static boolean EnableTimeStamp =true;
	private static int _logLevel = 3;


    public static int getLogLevel() {
		return _logLevel;
	}

    public static void setLogLevel(int l) {
		_logLevel = l;
	}

    private static void WriteLine(String msg, int logLevel) {
		// The test reduces to _logLevel >= logLevel, so a message passes only at or below the
		// current level, and EnableTimeStamp has no effect on the result.
		if ( (_logLevel >= logLevel && EnableTimeStamp) || (_logLevel >= logLevel) ) {
		}
	}

	public static void Simple(String format, Object[] values) {
			if (( format ==null) || (format.equals(""))) {
				return;
			}
			WriteLine(new String(format + values) ,1 );

	}
	
	public static void DebugInternal(String format, Object[] values) {
		if (( format ==null) || (format.equals(""))) {
			return;
		}else{
			
			WriteLine("[D] "+ new String(format + values),5 );
		}
	}
	public static void Debug(String format, Object[] values) {
		if (( format ==null) || (format.equals(""))) {
			return;
		}else{
			
			WriteLine("[D] "+ new String(format + values),4 );
		}
	}

	public static void Info(String format, Object[] values) {
		if (( format ==null) || (format.equals(""))) {
			return;
		}else{
			
			WriteLine("[I] "+ new String(format + values),3 );
		}
	}

	public static void Warning(String format, Object[] values) {
		if (( format ==null) || (format.equals(""))) {
			return;
		}else{

			WriteLine("[W] "+ new String(format + values),2 );
		}
	}

	public static void Error(String format, Object[] values) {
		if (( format ==null) || (format.equals(""))) {
			return;
		}else{

			WriteLine("[E] "+ new String(format + values),1 );
		}
	}
}
