package com.aspose.cells;

public class ColumnCollection
{
}
