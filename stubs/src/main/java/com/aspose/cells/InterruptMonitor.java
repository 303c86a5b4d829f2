package com.aspose.cells;

public class InterruptMonitor
{
}
