package com.aspose.cells;

public class Cells
{
}
