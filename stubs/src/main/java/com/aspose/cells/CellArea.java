package com.aspose.cells;

public class CellArea
{
}
