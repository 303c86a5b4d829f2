package com.aspose.cells;

public class CellsHelper
{
}
