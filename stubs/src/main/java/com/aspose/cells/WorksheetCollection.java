package com.aspose.cells;

public class WorksheetCollection
{
}
