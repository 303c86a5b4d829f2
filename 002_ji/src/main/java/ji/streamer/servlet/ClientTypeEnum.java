/*
 * Lists the client kinds: UNSET, PRINT, VIRTUAL and APPLET.
 */
package ji.streamer.servlet;

public enum ClientTypeEnum
{
   UNSET,

   PRINT,

   VIRTUAL,

   APPLET;
}
