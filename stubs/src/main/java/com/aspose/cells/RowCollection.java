package com.aspose.cells;

public class RowCollection
{
}
